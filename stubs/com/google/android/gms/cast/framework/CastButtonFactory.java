// Stand-in for the Cast framework's CastButtonFactory (Play services are not served here): with no
// cast device the media-route button is not set up.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
    }
}
