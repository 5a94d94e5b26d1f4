/*
 * A Parcelable with no fields: writeToParcel writes nothing and CREATOR reads nothing, so every
 * unparcelled instance is a fresh empty AudioItem.
 */
package com.taltatec.infinitelyrics;

import android.os.Parcel;
import android.os.Parcelable;

/** The audio item that was playing, as the audio service broadcasts it. */
public class AudioItem implements Parcelable {
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors among the contents, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
