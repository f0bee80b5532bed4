package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 type in its signatures; on the
 * SDK 35 host it must exist for WallpaperManager to load. Nothing uses it.
 */
public final class WallpaperDescription {
}
