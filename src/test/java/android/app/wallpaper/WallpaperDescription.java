/*
 * Part of the test host, not of the app: Robolectric 4.18.1's wallpaper shadow names this class
 * from Android 16, which the SDK 35 android-all jar lacks, so WallpaperManager could not load
 * without it. Nothing here uses its contents.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
