package br.com.tallevel.somaseg.inspetor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: some activity has started and not yet stopped.
 * PushController and MainActivity ask it to choose between acting on screen and notifying.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * The handler of the running Application; a process starts with none, and so in the
     * background.
     */
    private static MyLifecycleHandler registrado;

    private int atividadesIniciadas = 0;

    public static void registrar(Application application) {
        registrado = new MyLifecycleHandler();
        application.registerActivityLifecycleCallbacks(registrado);
    }

    public static boolean isApplicationInForeground() {
        return registrado != null && registrado.atividadesIniciadas > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        atividadesIniciadas++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        atividadesIniciadas--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
