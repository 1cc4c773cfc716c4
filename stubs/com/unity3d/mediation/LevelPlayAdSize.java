// Stands in for LevelPlay (com.unity3d.mediation): the size of a banner; the stand-in's banners fill their view.
package com.unity3d.mediation;

public class LevelPlayAdSize {

    public static final LevelPlayAdSize BANNER = new LevelPlayAdSize(320, 50, "BANNER", false, null);
    public static final LevelPlayAdSize LARGE = new LevelPlayAdSize(320, 90, "LARGE", false, null);
    public static final LevelPlayAdSize MEDIUM_RECTANGLE = new LevelPlayAdSize(300, 250, "MEDIUM_RECTANGLE", false, null);

    /**
     * Every argument is ignored, unlike LevelPlay, whose size keeps its width and height.
     */
    public LevelPlayAdSize(int width, int height, String description, boolean adaptive, LevelPlayAdSize fallback) {
    }
}
