/*
 * Runnable that shows the track-info dialog with only the item's title and description. It first
 * clears the pending item and the metadata task, then blanks artist, album, year and shoutcast.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer15784152636233a702663dbe8c01dfClosure18
    implements Runnable
{

    final Audioplayer_1578415263_6233a70266_3dbe8c01df player;
    final AudioItem item;

    Audioplayer15784152636233a702663dbe8c01dfClosure18(Audioplayer_1578415263_6233a70266_3dbe8c01df player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1578415263_6233a70266_3dbe8c01df.clearPendingItem(player);
        Audioplayer_1578415263_6233a70266_3dbe8c01df.clearMetadataTask(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1578415263_6233a70266_3dbe8c01df.resetTrackInfoScroll(player);
        // The flag is set before showDialog(2), the same order used when full track info arrives.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
