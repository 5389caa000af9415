package com.zaldaza;

final class Audioplayer_1610572476_5d0cfb815e$16 implements MediaResolver.AudioLoadListener {

    Audioplayer_1610572476_5d0cfb815e$16(AudioPlayerActivity audioplayer_1610572476_5d0cfb815e, AudioItem audioitem)
    {
        this$0 = audioplayer_1610572476_5d0cfb815e;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(ResolvedMedia resolvedmedia)
    {
        this$0.onAudioItemLoaded(audioItem, resolvedmedia);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in loadErrorTitle; all other errors are ignored.
        if(i == -3 || i == -1)
        {
            this$0.loadErrorTitle = s;
            return;
        } else
        {
            return;
        }
    }

    final AudioPlayerActivity this$0;
    final AudioItem audioItem;
}
