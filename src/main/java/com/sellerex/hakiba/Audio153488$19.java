package com.sellerex.hakiba;

import android.widget.Toast;

final class Audio153488$19 implements Runnable
{
    final Audio153488 owner;
    
    Audio153488$19(final Audio153488 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Dismisses the progress dialog first, then reports the failure in a long toast.
        this.owner.removeDialog(Audio153488.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
