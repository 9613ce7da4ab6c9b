// Stand-in for the Google Maps Android API (Google Play services is not available here): it keeps
// state and draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** Result code of a successful initialisation. */
    private static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    /** Nothing to load here: the stand-in needs no map services. */
    public static int initialize(Context context) {
        return SUCCESS;
    }
}
