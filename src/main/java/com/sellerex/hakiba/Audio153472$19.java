package com.sellerex.hakiba;

import android.widget.Toast;

final class Audio153472$19
    implements Runnable {

    final Audio153472 audio;

    Audio153472$19(Audio153472 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure. No track info dialog follows.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
