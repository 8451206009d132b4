/*
 * Implemented by lists; SyncReceiver calls onSyncReceived, then onNavigationChanged, for every
 * broadcast.
 */
package app.sync;

import android.content.Intent;

/** A list that follows the sync broadcast: it reloads its rows, and its host's navigation. */
public interface ListActionListener {
    void onSyncReceived(Intent intent);

    void onNavigationChanged();
}
