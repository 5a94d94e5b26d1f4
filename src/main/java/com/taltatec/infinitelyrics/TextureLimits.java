/*
 * Plain mutable statics, read on each decode; tests lower them and must set them back.
 */
package com.taltatec.infinitelyrics;

/**
 * The largest bitmap the screen can draw, recorded by MaxTextureSizeLinearLayout. Until a
 * hardware-accelerated draw records it, 2048 pixels, which every device draws.
 */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
