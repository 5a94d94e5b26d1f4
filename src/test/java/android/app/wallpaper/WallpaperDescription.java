package android.app.wallpaper;

/**
 * Only a name: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which SDK 35
 * lacks, so WallpaperManager can't load in tests without it.
 */
public final class WallpaperDescription {
}
