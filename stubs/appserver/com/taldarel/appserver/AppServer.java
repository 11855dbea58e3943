/*
 * Stand-in for the app server (the real one can't be had), started by tests and by the start
 * command, never part of the app. A small HTTP server on 127.0.0.1 that answers form-encoded POSTs
 * to /app_server_android.php from its own data file (stubs/appserver/users.json: users with id,
 * first_name, last_name, type, token, and the ids of their clients and trainers):
 *   rtype=client_list&token=..&uid=..  -> {"clients":[{"name","id"}],
 *       "trainers":[{"first_name","last_name","user_id"}],"errors":[..]}, with "no_clients" when
 *       the user has no clients and "device_problem" when the token is not that user's;
 *   rtype=im_notification&token=..&uid=..&channel_id=..&text=.. -> kept in getNotifications().
 * The app finds it through the "app_server_url" setting (getUrl()).
 */
package com.taldarel.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    /** The data file, from the project root. */
    public static final String DATA_FILE = "stubs/appserver/users.json";

    private final JSONArray users;
    private final List<Map<String, String>> notifications = new ArrayList<Map<String, String>>();
    private HttpServer server;

    public AppServer() throws IOException, JSONException {
        this(new File(DATA_FILE));
    }

    public AppServer(File dataFile) throws IOException, JSONException {
        users = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8")).getJSONArray("users");
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app_server_android.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app_server_android.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** The im_notification requests received so far, oldest first: their form fields by name. */
    public List<Map<String, String>> getNotifications() {
        synchronized (notifications) {
            return new ArrayList<Map<String, String>>(notifications);
        }
    }

    /**
     * A user's session as the app keeps it (its SharedPreferences keys user_id, username, type,
     * token, and for a client client_id and trainer_id), or null when the data has no such user.
     */
    public Map<String, Object> getSession(int userId) {
        JSONObject user = findUser(userId);
        if (user == null)
            return null;
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("user_id", userId);
        session.put("username", fullName(user));
        session.put("type", user.optString("type"));
        session.put("token", user.optString("token"));
        // a client works on their own program, with their first trainer
        if (user.optString("type").equals("client") && user.optJSONArray("trainers").length() > 0) {
            session.put("client_id", userId);
            session.put("trainer_id", user.optJSONArray("trainers").optInt(0));
        }
        return session;
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                reply = "";
            } else {
                reply = reply(parseForm(readBody(exchange.getRequestBody()))).toString();
            }
        } catch (JSONException e) {
            status = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject reply(Map<String, String> form) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONArray errors = new JSONArray();
        reply.put("errors", errors);
        JSONObject user = findUser(parseId(form.get("uid")));
        if (user == null || !user.optString("token").equals(form.get("token"))) {
            errors.put("device_problem");
            return reply;
        }
        String rtype = String.valueOf(form.get("rtype"));
        if (rtype.equals("client_list")) {
            JSONArray clients = new JSONArray();
            JSONArray clientIds = user.getJSONArray("clients");
            for (int i = 0; i < clientIds.length(); i++) {
                JSONObject client = findUser(clientIds.getInt(i));
                clients.put(new JSONObject().put("name", fullName(client)).put("id", clientIds.getInt(i)));
            }
            JSONArray trainers = new JSONArray();
            JSONArray trainerIds = user.getJSONArray("trainers");
            for (int i = 0; i < trainerIds.length(); i++) {
                JSONObject trainer = findUser(trainerIds.getInt(i));
                trainers.put(new JSONObject().put("first_name", trainer.optString("first_name"))
                        .put("last_name", trainer.optString("last_name")).put("user_id", trainerIds.getInt(i)));
            }
            reply.put("clients", clients);
            reply.put("trainers", trainers);
            if (clients.length() == 0)
                errors.put("no_clients");
        } else if (rtype.equals("im_notification")) {
            synchronized (notifications) {
                notifications.add(form);
            }
        } else {
            errors.put("unknown_rtype");
        }
        return reply;
    }

    private JSONObject findUser(int id) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user.optInt("id") == id)
                return user;
        }
        return null;
    }

    private static String fullName(JSONObject user) {
        return user.optString("first_name") + " " + user.optString("last_name");
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
