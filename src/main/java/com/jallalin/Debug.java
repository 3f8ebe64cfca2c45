package com.jallalin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Tells the user why no tuner stick could be opened. Device discovery may run on any thread, so
 * the toast is posted to the main thread.
 */
public class Debug {
    public static void showmessage(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
