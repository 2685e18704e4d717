/*
 * HomeKeyWatcher listens for ACTION_CLOSE_SYSTEM_DIALOGS at system-high priority. setListener must
 * be called before register, because the receiver is only created there. Until then, register and
 * unregister do nothing. The receiver reads the "reason" extra and forwards "homekey" to
 * onHomePressed and "recentapps" to onRecentAppsPressed.
 */
package com.fentalix.applocker.security.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

// Reports home and recent-apps key presses through the system-dialog close broadcast.
public class HomeKeyWatcher {

    private HomeKeyReceiver receiver;
    private IntentFilter filter;
    private HomeKeyListener listener;
    private Context context;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    /**
     * Creates a new receiver on each call, so this must come before register for the registration
     * to happen at all.
     */
    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        receiver = new HomeKeyReceiver();
    }

    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Must follow a matching register. Context.unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        final String homeReason = "homekey";
        final String reasonKey = "reason";
        final String recentAppsReason = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BroadcastReceiverAction", "onReceive : " + intent.getAction());
            Log.d("BroadcastReceiverAction", "Reason : " + intent.getStringExtra("reason"));
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                // Broadcasts without a reason extra are dropped here before the listener is
                // consulted.
                if (reason != null) {
                    if (listener != null) {
                        // Any other reason, such as a different system dialog closing, is ignored.
                        if (reason.equals(homeReason))
                            listener.onHomePressed();
                        else if (reason.equals(recentAppsReason))
                            listener.onRecentAppsPressed();
                    }
                }
            }

        }
    }

    public interface HomeKeyListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }

}
