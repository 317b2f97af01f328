package com.britelio.cramat_lib.library;

import android.content.Context;

/**
 * The bounds that pictures are resized to before they are sent, from the session's IMAGE_WIDTH and
 * IMAGE_HEIGHT; before the first sync the defaults below apply.
 */
public class ImageSize {

    private static final int DEFAULT_WIDTH = 1024;
    private static final int DEFAULT_HEIGHT = 768;

    private Sessions sessions;

    public ImageSize(Context context) {
        sessions = new Sessions(context);
    }

    public int imageWidth() {
        return sessions.imageWidth != null ? Integer.parseInt(sessions.imageWidth) : DEFAULT_WIDTH;
    }

    public int imageHeight() {
        return sessions.imageHeight != null ? Integer.parseInt(sessions.imageHeight) : DEFAULT_HEIGHT;
    }

    /**
     * ResizeImage takes the sample size as a target side length, so the longer bound is used: the
     * decoded picture is then no smaller than the bounds it is scaled into.
     */
    public int SampleSize() {
        return Math.max(imageWidth(), imageHeight());
    }
}
