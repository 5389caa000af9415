package com.zaldaza;

import android.widget.Toast;

final class Audioplayer_1610572476_5d0cfb815e$19 implements Runnable {

    Audioplayer_1610572476_5d0cfb815e$19(AudioPlayerActivity audioplayer_1610572476_5d0cfb815e)
    {
        this$0 = audioplayer_1610572476_5d0cfb815e;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; the value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioPlayerActivity this$0;
}
