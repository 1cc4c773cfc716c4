// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a banner size in dp.
package sg.bigo.ads.api;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
