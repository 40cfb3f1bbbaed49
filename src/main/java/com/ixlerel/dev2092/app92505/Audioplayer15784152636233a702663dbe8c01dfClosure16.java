/*
 * Callback for resolving a playlist entry. A resolved track is handed, with the player and the
 * item, to the player's showTrackInfo, while two specific error codes store the failing uri in the
 * player's lastHtml field.
 */
package com.ixlerel.dev2092.app92505;

final class Audioplayer15784152636233a702663dbe8c01dfClosure16
    implements TrackResolver.PlaylistCallback
{

    final Audioplayer_1578415263_6233a70266_3dbe8c01df player;
    final AudioItem item;

    Audioplayer15784152636233a702663dbe8c01dfClosure16(Audioplayer_1578415263_6233a70266_3dbe8c01df player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedtrack)
    {
        Audioplayer_1578415263_6233a70266_3dbe8c01df.showTrackInfo(player, item, resolvedtrack);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Any other error code leaves the player unchanged.
        if (code == StreamStatsTask.ERROR_NOT_STATS || code == StreamStatsTask.ERROR_FETCH)
        {
            player.lastHtml = uri;
        }
    }
}
