package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538565$19 implements Runnable {
    final Audio538565 this$0;
    
    Audio538565$19(Audio538565 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Only dialog 3 is closed here; no track info fields change and dialog 2 is not shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
