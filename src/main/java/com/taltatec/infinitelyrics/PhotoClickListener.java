/*
 * Receives the position of a photo that the user tapped.
 */
package com.taltatec.infinitelyrics;

public interface PhotoClickListener {
    void onPhotoClick(int position);
}
