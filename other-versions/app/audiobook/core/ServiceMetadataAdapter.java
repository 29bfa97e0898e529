/*
 * Adapts a URLPlayerService to the j4.a_2.h_2 interface: b builds media metadata for a player by
 * passing the held service and the player to URLPlayerService.buildMetadata, and a forwards both
 * metadata objects, together with this adapter, to j4.b_2.a.
 */
package app.audiobook.core;

import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.z1_2;

import sanity.freeaudiobooks.URLPlayerService;

public final class ServiceMetadataAdapter implements j4.a_2.h_2 {
    public final URLPlayerService service;

    public ServiceMetadataAdapter(final URLPlayerService service) {
        this.service = service;
    }

    @Override // j4.a_2.h_2
    public final MediaMetadataCompat b(final z1_2 player) {
        return URLPlayerService.buildMetadata(service, player);
    }

    @Override // j4.a_2.h_2
    public boolean a(MediaMetadataCompat mediaMetadataCompat1, MediaMetadataCompat mediaMetadataCompat2) {
        return j4.b_2.a(this, mediaMetadataCompat1, mediaMetadataCompat2);
    }
}
