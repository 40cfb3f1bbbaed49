/*
 * Receives fetched track details and fills the player's track-info fields from the item and the
 * result. It then closes dialog 3 and opens dialog 2 with showingTrackInfo set.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer15784152636233a702663dbe8c01dfClosure17
    implements TrackInfoCallback
{

    final Audioplayer_1578415263_6233a70266_3dbe8c01df player;
    final AudioItem item;

    Audioplayer15784152636233a702663dbe8c01dfClosure17(Audioplayer_1578415263_6233a70266_3dbe8c01df player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer_1578415263_6233a70266_3dbe8c01df.clearPendingItem(player);
        player.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // nulls.
        if (trackinfo != null)
        {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, since this path never supplies it.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1578415263_6233a70266_3dbe8c01df.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        Audioplayer_1578415263_6233a70266_3dbe8c01df.clearMetadataTask(player);
        player.showDialog(2);
    }
}
