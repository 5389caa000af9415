package com.zaldaza;

final class Audioplayer_1610572476_5d0cfb815e$18 implements Runnable {

    Audioplayer_1610572476_5d0cfb815e$18(Audioplayer_1610572476_5d0cfb815e audioplayer_1610572476_5d0cfb815e, AudioItem audioitem)
    {
        this$0 = audioplayer_1610572476_5d0cfb815e;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1610572476_5d0cfb815e.access$4500(this$0);
        // Unlike the track info callback, access$4700 runs here before the fields are filled and
        // trackInfoAvailable is set.
        Audioplayer_1610572476_5d0cfb815e.access$4700(this$0);
        this$0.trackTitle = audioItem.title;
        // No track info is available here, so only the item's title and description carry data.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = audioItem.description;
        Audioplayer_1610572476_5d0cfb815e.access$4300(this$0);
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1610572476_5d0cfb815e this$0;
    final AudioItem audioItem;
}
