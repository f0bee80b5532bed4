/*
 * Reports on the owner screen that its track info could not be had, closing dialog 3 first.
 */
package com.sellerex.hakiba;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable
{
    final Audio153519 owner;
    
    NoTrackInfoRunnable(final Audio153519 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Dismisses dialog 3 first, then reports the failure in a long toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
