package com.zaldaza;

final class Audioplayer_1610572476_5d0cfb815e$18 implements Runnable {

    Audioplayer_1610572476_5d0cfb815e$18(AudioPlayerActivity audioplayer_1610572476_5d0cfb815e, AudioItem audioitem)
    {
        this$0 = audioplayer_1610572476_5d0cfb815e;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.initializeTrackInfoFields();
        // Unlike the track info callback, tickProgressBar runs here before the fields are filled and
        // trackInfoReady is set.
        this$0.tickProgressBar();
        this$0.trackTitle = audioItem.title;
        // No track info is available here, so only the item's title and description carry data.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = audioItem.description;
        this$0.addItemToHistory();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final AudioPlayerActivity this$0;
    final AudioItem audioItem;
}
