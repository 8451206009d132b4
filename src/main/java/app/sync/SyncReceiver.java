/*
 * Forwards each broadcast it receives to one ListActionListener: the rows reload first, then the
 * navigation, since a sync changes its counts.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the app's sync broadcast (appContext.syncAction) for a list: the list reloads, and the
 * navigation, whose counts a sync changes, is refreshed.
 */
public class SyncReceiver extends BroadcastReceiver {
    private final ListActionListener listener;

    public SyncReceiver(ListActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onSyncReceived(intent);
        listener.onNavigationChanged();
    }
}
