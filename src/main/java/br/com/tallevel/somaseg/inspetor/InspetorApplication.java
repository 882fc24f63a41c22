package br.com.tallevel.somaseg.inspetor;

import android.app.Application;

/**
 * The app's Application: it registers MyLifecycleHandler before any activity starts.
 */
public class InspetorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MyLifecycleHandler.registrar(this);
    }
}
