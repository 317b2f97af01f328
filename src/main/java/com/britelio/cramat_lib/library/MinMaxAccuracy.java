package com.britelio.cramat_lib.library;

import android.content.Context;

/**
 * The accuracy range, in meters, that a fix must be in for a picture or a location lookup: the
 * session's MIN_ACCURACY and MAX_ACCURACY, both ends included.
 */
public class MinMaxAccuracy {

    private Sessions sessions;

    public MinMaxAccuracy(Context context) {
        sessions = new Sessions(context);
    }

    public float minAccuracy() {
        return Float.parseFloat(sessions.minAccuracy);
    }

    public float maxAccuracy() {
        return Float.parseFloat(sessions.maxAccuracy);
    }

    public boolean isInRange(float accuracy) {
        return accuracy >= minAccuracy() && accuracy <= maxAccuracy();
    }
}
