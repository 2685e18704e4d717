/*
 * Application subclass that stores itself in a static field when it is created. It installs a
 * process-wide handler for uncaught exceptions. The handler logs the exception message, passes the
 * full stack trace to AppConstants.log together with a file name, and then calls System.exit(0).
 */
package com.fentalix.applocker.security.Utils;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.fentalix.applocker.security.screen.SplashActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ApplicationClass extends Application {
    private static ApplicationClass instance;

    public static int activeCount;
    public static boolean lockEnabled;

    /**
     * Returns null until onCreate has run.
     */
    public static ApplicationClass getInstance() {
        return instance;
    }

    private void handleCrash(Thread thread, Throwable throwable) {

        // The StringWriter collects the whole printed stack trace as text so it can be passed on
        // as a single string.
        final StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        throwable.printStackTrace();

        AppConstants.log("<<<<<<<CRASH>>>>>>" + errors.toString(), "APP_LOCK_CRASH.txt");

        System.exit(0);
        Intent intent = new Intent(ApplicationClass.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Replaces the default handler for every thread, so an uncaught exception on any thread
        // comes here instead of going to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("crash", "" + throwable.getMessage());
                handleCrash(thread, throwable);
            }
        });

    }
}
