/*
 * Only a holder for the nested PlaybackState enum; it has no members of its own.
 */
package com.taltatec.infinitelyrics;

public final class AudioPlayback {
    /** The states that the audio service broadcasts. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
