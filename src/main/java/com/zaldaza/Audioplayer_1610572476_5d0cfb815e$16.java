package com.zaldaza;

final class Audioplayer_1610572476_5d0cfb815e$16 implements AudioLoader.AudioLoadListener {

    Audioplayer_1610572476_5d0cfb815e$16(Audioplayer_1610572476_5d0cfb815e audioplayer_1610572476_5d0cfb815e, AudioItem audioitem)
    {
        this$0 = audioplayer_1610572476_5d0cfb815e;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(ResolvedMedia resolvedmedia)
    {
        Audioplayer_1610572476_5d0cfb815e.access$2900(this$0, audioItem, resolvedmedia);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in loadErrorMessage; all other errors are ignored.
        if(i == -3 || i == -1)
        {
            this$0.loadErrorMessage = s;
            return;
        } else
        {
            return;
        }
    }

    final Audioplayer_1610572476_5d0cfb815e this$0;
    final AudioItem audioItem;
}
