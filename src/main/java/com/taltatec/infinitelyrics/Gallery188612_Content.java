/*
 * Reads the photo's file name from the string array at the position in the launching intent. It
 * measures the asset, then decodes it with a power-of-two sample size so the bitmap fits
 * TextureLimits. Up finishes the screen without starting the gallery, since it is a detail screen.
 * A failed read logs and leaves the photo view empty.
 */
package com.taltatec.infinitelyrics;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of Gallery188612, the one at the "index_position" extra. */
public class Gallery188612_Content extends AndromoActivity {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Gallery188612.class.getName()};
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery188612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery188612_activity_title);

        // A missing extra falls back to the first photo.
        int position = getIntent().getIntExtra("index_position", 0);
        String path = "Gallery188612/gallery_903775_721750_188612/"
                + getResources().getStringArray(R.array.Gallery188612_photo_files)[position];
        try {
            // Read the size first, then decode halved until neither side exceeds TextureLimits.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream returns no bitmap but fills outWidth and
            // outHeight; the stream is spent, so the decode below opens the asset again.
            options.inJustDecodeBounds = true;
            try (InputStream in = getAssets().open(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Ceiling division, as a device's decoder rounds: a 240x320 photo under a 7x10 limit
            // goes 1, 2, 4, 8, 16, then 32 (8x10, still too wide), then 64 (4x5).
            while ((options.outWidth + options.inSampleSize - 1) / options.inSampleSize > TextureLimits.maxWidth
                    || (options.outHeight + options.inSampleSize - 1) / options.inSampleSize > TextureLimits.maxHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = getAssets().open(path)) {
                ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in, null, options));
            }
        } catch (IOException e) {
            Log.e("Gallery188612_Content", "Cannot load " + path, e);
        }
    }
}
