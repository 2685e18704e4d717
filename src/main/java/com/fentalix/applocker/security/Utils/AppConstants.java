package com.fentalix.applocker.security.Utils;

import android.content.Context;
import android.util.Log;

import com.fentalix.applocker.security.reciever.NewApplicationInstalledReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AppConstants {

    /**
     * Publisher name for the market's "more apps" search.
     */
    public static String publisherId = "Fentalix";

    /**
     * Appends the text to the named file in the app's private files folder.
     */
    public static void log(String text, String fileName) {
        // Uses the application instance, so no Context is passed in; the file is created on the
        // first write.
        File file = new File(ApplicationClass.getInstance().getFilesDir(), fileName);
        // Append mode keeps earlier lines, and the writer is closed even when the write fails.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text + "\n");
        } catch (IOException e) {
            // A failed write is only logged and never reaches the caller.
            Log.e("AppConstants", "log: " + e.getMessage());
        }
    }

    /**
     * Whether the user granted usage access, by the receiver's check.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        return new NewApplicationInstalledReceiver().hasUsageStatsPermission(context);
    }
}
