/*
 * Lets a trainer choose which client's program to open, or open their own training with one of
 * their trainers, and then hands off to MainActivity. onCreate sends client accounts, and users
 * whose stored client id differs from their own id, straight to MainActivity. Otherwise it fills
 * the spinner from client ids saved in SharedPreferences. When a network is up, getClientsRunner
 * posts a client_list request off the UI thread, and its onPostExecute passes the JSON reply
 * through checkForProblems, addItemsOnSpinner and checkAddForYou. Choices are written into PTDUser
 * as trainer and client ids before MainActivity starts.
 */
package com.taldarel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.taldarel.support.instantMessenger.ImHelper;

public class TrainerSelector extends AppCompatActivity {
 
    /**
     * Filled only by checkAddForYou from the server's "trainers" array. Its size decides whether
     * forYou opens directly, shows a chooser, or does nothing.
     */
    ArrayList <Trainer> trainers = new ArrayList<Trainer>();
	/**
	 * Maps spinner labels back to ids. The offline list and the server list both append here
	 * without clearing, so a name can appear more than once.
	 */
	ArrayList <Client> Clients = new ArrayList<Client>();
	/**
	 * Reset to false just before each adapter change so that the listener ignores the selection
	 * event the spinner fires for its new data.
	 */
	boolean spinnerListenerSet = false;
	ViewGroup clientButton;
	Context mContext;
	NDSpinner clientSpinner;
	ViewGroup myTrainingButton;
	PTDUser user ;
	CustomColors colors;
	ViewGroup progressRotator;
	/**
	 * Filled by getClients on failure. This is the activity's list, not the runner's list of the
	 * same name that onPostExecute logs.
	 */
	List<Exception> exceptions = new ArrayList<Exception>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	try {
    		super.onCreate(savedInstanceState);
    		mContext = this;
    		
    		user = new PTDUser(mContext);
    		colors = new CustomColors(mContext);
    		
    		if (user.getType().equals("client")){
    			Intent intent = new Intent(this, MainActivity.class);
        		startActivity(intent);
        		finish();
    		}else if (user.getClientId() > 0 && user.getClientId() != user.getUserId()){
    			user.setTrainerId(user.getUserId());
    			
    			Intent intent = new Intent(this, MainActivity.class);
        		startActivity(intent);
        		finish();
    		}else{
    			setContentView(R.layout.trainer_selector_layout);
    		
    			clientSpinner = findViewById(R.id.client_spinner);
    			clientButton = findViewById(R.id.select_client_spinner_button);
    			myTrainingButton =  findViewById(R.id.my_training_button);
    			progressRotator = findViewById(R.id.rotator_holder);
    			// Reached only on this branch, because the spinner and the buttons exist only
    			// after the layout is set.
    			populateSpinner();
    		}
    		
    		setColors();
    		
		} catch (Exception e) {
		    Log.e("Exception", "File write failed: " + e.toString());
		}
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trainer_selector_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
        
        // The refresh item reruns the same fetch as startup. When offline, the current spinner
        // contents stay as they are.
        if (id == R.id.check_progd) {
        	if(haveNetworkConnection())
        		new getClientsRunner().execute();
        	else
        		Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline", Toast.LENGTH_LONG).show();
            return true;
        }else if (id == R.id.action_logout){
        	resetAndReauth();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Shows saved clients first so the spinner works without a network, then starts the
     * asynchronous fetch, then installs the listener. The listener is in place before the server's
     * adapter arrives in onPostExecute.
     */
    public void populateSpinner(){
    	String[] downloadedClients = loadArray("downloadedClients",this);
    	
    	if (downloadedClients.length > 0){
    		addDownloadedClientsToSpinner(downloadedClients);
        	if (trainers.size() > 0)
        		for(String downloadedClient: downloadedClients)
        			showHideFor();
    	}
    	if(haveNetworkConnection())
    		new getClientsRunner().execute();
    	else
    		Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline", Toast.LENGTH_LONG).show();
        spinnerListenAndLoad();
	}
    
	public void showHideFor(){
    	myTrainingButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Opens the client dropdown from a separate button view by simulating a tap on the spinner.
	 */
	public void workClientSpinner(View v)
 	{ 
    	clientSpinner.performClick();
 	}
    
	public void spinnerListenAndLoad(){
    	spinnerListenerSet = false;
    	clientSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
        	
    		public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id) {
    			
    			// the first selection event comes from setting up the spinner and is skipped
    			if (spinnerListenerSet){
    				String clientName = "";
    				String clientId = "";
    				if (clientSpinner.getAdapter().getCount() > 0 ){
    					clientName = clientSpinner.getSelectedItem().toString();
    					// Looks up the id by display name. If names repeat, the last matching
    					// Client wins, because later matches overwrite clientId.
    					for(Client client:Clients){
    						if (client.getName().equals(clientName))
    							clientId = client.getId();
    					}
    					
    					// The selected client becomes the client and the user becomes the trainer.
    					// The selector is not finished, so Back returns here.
    					user.setClientId(Integer.parseInt(clientId));
    					user.setTrainerId(user.getUserId());
        		    	Intent intent = new Intent(mContext, MainActivity.class);
        	    		startActivity(intent);
    				}else{
    					Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
    				}
    			}else{
    				spinnerListenerSet = true;
    			}
    		}

    		public void onNothingSelected(AdapterView<?> arg0) {
    		}

        });
    }
    
	/**
	 * Builds a Client for each saved id, taking the name from SharedPreferences. An id with no
	 * saved name shows as an empty entry. An empty id list leaves the existing adapter untouched.
	 */
	public void addDownloadedClientsToSpinner(String[] downloadedClients)
	 {
	 	try 
	 	{
	 		spinnerListenerSet = false;
	 		List<String> list = new ArrayList<String>();
	 		
	 		for (String downloadedClient:downloadedClients){
	 			
	 			String username = getClientName(downloadedClient);
	 			list.add(username);
	 			Client client = new Client();
	 			client.setName(username);
	 			client.setId(downloadedClient);
	 			Clients.add(client);
	 		}
	 		
	 		if (list.size() > 0){
		 		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
		 				android.R.layout.simple_spinner_item, list);
		 		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 		clientSpinner.setAdapter(dataAdapter);
	 		}
	 	 } catch (Exception e) 
	 	 {
	 		 e.printStackTrace();
	 	 }
	 }
	 
	/**
	 * Names are stored under "username" followed by the id, for example "username42". The method
	 * returns an empty string when nothing is saved.
	 */
	public String getClientName(String id){
		SharedPreferences appData = getSharedPreferences("com.taldarel", MODE_PRIVATE);
        return appData.getString("username"+id, "");
	}
	
	/**
	 * Expects {"clients":[{"name":…,"id":…},…]}. The adapter is always replaced, even by an empty
	 * list, so the server's list replaces the offline one in the view. A missing "clients" key
	 * gives an empty string, which JSONArray rejects, so the catch leaves the spinner unchanged.
	 */
	public void addItemsOnSpinner(String data) 
	 {
		 spinnerListenerSet = false;
		 try 
		 {
			JSONObject jsonData = new JSONObject(data);
	 		String clientList = jsonData.optString("clients");
	 		JSONArray clients = new JSONArray(clientList);
			List<String> list = new ArrayList<String>(); 	
			
	 		for(int i = 0; i < clients.length(); i++)
	 			{
	 				JSONObject client = clients.getJSONObject(i);
	 				Client newClient = new Client();
	 				newClient.setName(client.optString("name"));
	 				newClient.setId(client.optString("id"));
	 				Clients.add(newClient);
	 				list.add(client.optString("name"));
	 			}
		 		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
		 				android.R.layout.simple_spinner_item, list);
		 		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 		clientSpinner.setAdapter(dataAdapter);
		 } catch (Exception e) 
		 {
			 e.printStackTrace();
		 }
	 }
	 
    /**
     * With one trainer, that trainer becomes the trainer id and the user becomes their own client.
     * With several, the dialog asks which one. With none, the call does nothing.
     */
    public void forYou(View v)
 	{
    	if (trainers.size() > 1){
			trainerChooseTrainer();
		}else if(trainers.size() == 0){
			
		}else{
			Trainer trainer = trainers.get(0);
			user.setTrainerId(trainer.getId());
	    	user.setClientId(user.getUserId());
	    	Intent intent = new Intent(getBaseContext(), MainActivity.class);
		    startActivity(intent);
		    finish();
		}
 	 }
    
    /**
     * Dialog items are built in the same order as trainers, so the clicked index picks the
     * matching Trainer.
     */
    private void trainerChooseTrainer()
	 {
	 	try 
	 	{
	 		ArrayList<String> trainerNames = new ArrayList<String>();
	 		
	 		for(Trainer trainer:trainers){
	 			trainerNames.add(trainer.getName());
	 		}
	 		
	 		final CharSequence[] items = trainerNames.toArray(new CharSequence[trainerNames.size()]);
	 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 		builder.setTitle("Select Trainer");
	 		builder.setItems(items, new DialogInterface.OnClickListener() {
	 		    public void onClick(DialogInterface dialog, int item) {
	 		    	
	 		    	Trainer trainer = trainers.get(item);
	 		    	user.setTrainerId(trainer.getId());
	 		    	user.setClientId(user.getUserId());
	 		    	Intent intent = new Intent(getBaseContext(), MainActivity.class);
	 			    startActivity(intent);
	 			    finish();
	 		    }
	 		});
	 		builder.show();
	 	 } catch (Exception e) 
	 	 {
	 		e.printStackTrace();
	 	 }
	 }
    
    /**
     * PTDUser supplies the intent to start next. finish removes the selector from the back stack.
     */
    public void resetAndReauth(){
		Intent intent = user.resetAndReauth();
		startActivity(intent);
		finish();    
    }

	/**
	 * Returns true if any network reported as WIFI or MOBILE is connected. Other network types are
	 * ignored.
	 */
	private boolean haveNetworkConnection() {
	    boolean wifiOn = false;
	    boolean mobileOn = false;
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                wifiOn = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                mobileOn = true;
	    }
	    
	    return wifiOn||mobileOn;
	}
	
	/**
	 * An array is stored as name_size plus name_0 to name_(size−1). For size 2,
	 * downloadedClients_0 and downloadedClients_1 are read. A missing size gives an empty array,
	 * and a missing element is null.
	 */
	public String[] loadArray(String arrayName, Context mContext) 
    {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }
	
	/**
	 * Hidden in onPostExecute after being shown in onPreExecute, so it covers exactly the time the
	 * fetch is running.
	 */
	public void stopRotator(){
		progressRotator.setVisibility(View.GONE);
	}
        
    public void startRotator(){
		progressRotator.setVisibility(View.VISIBLE);
	}
    
    /**
     * Blocks on network I/O, so it runs only from doInBackground. It returns the response body, or
     * "noInternet" after any exception. This includes HTTP error statuses, because getInputStream
     * throws for those.
     */
    public String getClients(int userId)
    {
       	String responseTxt = "";
       	 
       	try 
       	{
       		// LinkedHashMap keeps insertion order, so the body is always rtype, then token, then
       		// uid.
       		Map<String,Object> params = new LinkedHashMap<String,Object>();
       		params.put("rtype", "client_list");
            params.put("token", user.getToken());
            params.put("uid", Integer.toString(userId));
            
            
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String,Object> param : params.entrySet()) {
                // An ampersand goes only between pairs, giving for example
                // rtype=client_list&token=…&uid=7.
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // Content-Length must count UTF-8 bytes, not characters, so the length is taken from
            // the encoded array.
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");
            
            URL url = new URL(ImHelper.getAppServerUrl(mContext));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(postDataBytes);
            out.close();

            responseTxt = convertStreamToString(conn.getInputStream());
            conn.disconnect();
            
       	} 
       	catch(Exception e) 
       	{
       		e.printStackTrace();
       		exceptions.add(e);
       		responseTxt = "noInternet";
       	}
       	
       	return responseTxt;
    }
    
    /**
     * Each line is appended with a trailing newline, so a one-line body "ok" comes back as "ok\n".
     * A read failure returns null instead of throwing.
     */
    public String convertStreamToString(java.io.InputStream is) 
	{
		try 
		{
        	java.io.BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	
        	while ((line = reader.readLine()) != null) 
        	{
        	   sb.append(line + "\n");
        	}

        	is.close();
        	return sb.toString();
		}	
	    catch(Exception e) 
	    {
	        Log.e("Exception", "File write failed: " + e.toString());
	        return null;
	    }
	}
	
	/**
	 * Reads the reply's "errors" array. "no_clients" shows a toast, and "device_problem" logs the
	 * user out and finishes the activity. A reply with no errors key, or one that is not JSON, is
	 * caught and reported as no problem, so parsing goes on.
	 */
	public boolean checkForProblems(String response)
	 {
			 boolean problem = false;
			 try 
			 {
				 JSONObject jsonResponse = new JSONObject(response);
				 
			 	 JSONArray errors = new JSONArray(jsonResponse.optString("errors"));
				 for(int i = 0; i < errors.length(); i++)
				 {
					 String error = errors.getString(i);
					 if (error.equals("no_clients")){
						 Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
						 problem = true;
					 }else if(error.equals("device_problem")){
						 resetAndReauth();
						 problem = true;
					 }
				 }
			 } catch (Exception e) 
			 {
			 	 Log.e("Exception", "File write failed: " + e.toString());
			 }
			 
			 return problem;
	 }
	
	/**
	 * trainers is cleared before it is rebuilt, so repeated refreshes do not add duplicates. A
	 * missing user_id becomes 0 through optInt.
	 */
	public void checkAddForYou(String response)
	 {
	 	try 
	 	{
	 		JSONObject jsonResponse = new JSONObject(response);
	 		String trainersData = jsonResponse.optString("trainers");
	 		JSONArray trainersJsonArray = new JSONArray(trainersData);

	 		trainers.clear();
			for(int i = 0; i < trainersJsonArray.length(); i++)
			{
				JSONObject trainerJson = trainersJsonArray.getJSONObject(i);
				Trainer trainer = new Trainer();

				String name = trainerJson.optString("first_name") + " " + trainerJson.optString("last_name"); 
				trainer.setName(name);
				trainer.setId(trainerJson.optInt("user_id"));
				
				trainers.add(trainer);
				
			}
			
			// The my-training button appears only when at least one trainer came back. Nothing
			// here hides it again.
			if (trainers.size() > 0){
				showHideFor();
			}
	 	 } catch (Exception e) 
	 	 {
	 		 Log.e("Exception", "File write failed: " + e.toString());
	 	 }
	 }
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around the background request, which is
	 * why the rotator and the adapter are only touched there.
	 */
	private class getClientsRunner extends AsyncTask<String, String, String>
    {
    	/**
    	 * getClients catches its own errors into the activity's list, so this list only receives
    	 * exceptions that escape getClients.
    	 */
    	List<Exception> exceptions = new ArrayList<Exception>();
    	
    	@Override
        protected String doInBackground(String... params)
        {
	        String responseTxt = "";
            try 
            {
            	responseTxt = getClients(user.getUserId());
            
			}catch(Exception e)
			{
				e.printStackTrace();
				exceptions.add(e);
			}
            return responseTxt;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
          
        }

        @Override
        protected void onPostExecute(String response)
        {
        	Log.d("PTD", " 2 " + response);
        	for (Exception e:exceptions){
        		Log.e("Exception", "File write failed: " + e.toString());
        	} 
        	stopRotator();
        	
        	// A reply cut off while it was read comes back null.
        	if (response == null || response.equals("noInternet"))
    		{
        		Toast.makeText(getBaseContext(), "There was a problem with your internet connection. Try refreshing later.", Toast.LENGTH_LONG).show();
    		}else{
        		// Problems are checked first. On device_problem the activity has already been
        		// finished, so the spinner and trainers are not filled.
        		if(!checkForProblems(response)){
        			addItemsOnSpinner(response);
        			checkAddForYou(response);
        		}
    		}
        }

        @Override
        protected void onPreExecute()
        {
        	startRotator();
        }
    }
    
    /**
     * Applies CustomColors to the action bar, the overflow icon, both button images, the
     * background and the rotator.
     */
    public void setColors(){
    	ActionBar ab = getSupportActionBar();
    	colors.updateActionBar(ab);
    	colors.setOverflowButtonColor(this);
    	ImageView chooseClientImage = findViewById(R.id.clients_choose_button_iv);
    	ImageView myTrainingImage = findViewById(R.id.my_training_button_iv);
    	colors.updateButtonImage(chooseClientImage);
    	colors.updateButtonImage(myTrainingImage);
    	ViewGroup vg = findViewById(R.id.main_main);
    	colors.updateBackgroundImage(vg);
    	colors.updateProgressRotator(progressRotator);
    }

	/**
	 * A display name paired with an id. The id is kept as a String because it comes from either
	 * preference keys or JSON.
	 */
	public class Client {

	    private String clientName;
	    private String clientId;
	    
	    public String getName() {
	        return clientName;
	    }

	    public void setName(String clientName) {
	        this.clientName = clientName;
	    }

	    public String getId() {
	         return clientId;
	    }

	    public void setId(String clientId) {
	         this.clientId = clientId;
	    }
	}	
	
}
