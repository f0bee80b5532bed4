package com.sellerex.hakiba;

import android.widget.Toast;

final class Audio153472$19
    implements Runnable {

    final Audio153472 audio;

    Audio153472$19(Audio153472 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure. No track info dialog follows.
        audio.removeDialog(Audio153472.Audio153472_Dialog.GET_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
