/*
 * Ties a load to the view it was requested for and applies the result only if the view's tag still
 * equals that path.
 */
package com.taltatec.infinitelyrics;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Sets a loaded thumbnail, unless its view has been re-tagged for another path meanwhile. */
public class ThumbnailCallback {
    private final ImageView imageView;
    private final String path;

    public ThumbnailCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    public void onLoaded(BitmapDrawable drawable) {
        // An untagged view never matches, so nothing is set.
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
