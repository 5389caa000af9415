package com.zaldaza;

final class Audioplayer_1610572476_5d0cfb815e$17 implements TrackInfoCallback {

    Audioplayer_1610572476_5d0cfb815e$17(AudioPlayerActivity audioplayer_1610572476_5d0cfb815e, AudioItem audioitem)
    {
        this$0 = audioplayer_1610572476_5d0cfb815e;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.initializeTrackInfoFields();
        this$0.trackTitle = audioItem.title;
        // With no track info, artist, album and genre become empty strings rather than null.
        if(trackinfo == null)
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        } else
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        }
        // The comment is always cleared; title and description come from the audio item.
        this$0.trackComment = "";
        this$0.trackDescription = audioItem.description;
        this$0.addItemToHistory();
        // All fields are filled before dialog 2 is shown, so it displays the new values.
        this$0.trackInfoReady = true;
        this$0.tickProgressBar();
        this$0.showDialog(2);
    }

    final AudioPlayerActivity this$0;
    final AudioItem audioItem;
}
