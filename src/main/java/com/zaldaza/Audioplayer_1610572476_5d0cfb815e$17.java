package com.zaldaza;

final class Audioplayer_1610572476_5d0cfb815e$17 implements TrackInfoCallback {

    Audioplayer_1610572476_5d0cfb815e$17(Audioplayer_1610572476_5d0cfb815e audioplayer_1610572476_5d0cfb815e, AudioItem audioitem)
    {
        this$0 = audioplayer_1610572476_5d0cfb815e;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1610572476_5d0cfb815e.access$4500(this$0);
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
        Audioplayer_1610572476_5d0cfb815e.access$4300(this$0);
        // All fields are filled before dialog 2 is shown, so it displays the new values.
        this$0.trackInfoAvailable = true;
        Audioplayer_1610572476_5d0cfb815e.access$4700(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1610572476_5d0cfb815e this$0;
    final AudioItem audioItem;
}
