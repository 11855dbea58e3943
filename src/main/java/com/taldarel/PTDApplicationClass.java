package com.taldarel;

import android.app.Application;
import android.content.res.Resources;

/**
 * The app's Application. Keeps itself so that code with no Context at hand can reach the
 * resources.
 */
public class PTDApplicationClass extends Application {

    private static PTDApplicationClass instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Resources getApplicationResources() {
        return instance.getResources();
    }
}
