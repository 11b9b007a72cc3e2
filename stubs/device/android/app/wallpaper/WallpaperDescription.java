// Host stand-in: Robolectric 4.18.1's WallpaperManager shadow names this class of Android 16 in
// its methods, and SDK 35's android-all lacks it, so WallpaperManager can't load without it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
