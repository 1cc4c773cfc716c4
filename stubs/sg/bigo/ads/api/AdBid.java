// Stands in for Bigo's ads SDK (sg.bigo.ads.api): the bid that came with a bidding load.
package sg.bigo.ads.api;

public final class AdBid {

    private final double price;

    AdBid(double price) {
        this.price = price;
    }

    /** Price in USD per thousand impressions. */
    public double getPrice() {
        return price;
    }

    /** Test hook: the auction outcomes told to the stand-in, e.g. "win 1.6 null" or "loss 3.0 Bigo 101". */
    public static final java.util.List<String> notices = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void notifyWin(double price, String winner) {
        notices.add("win " + price + " " + winner);
    }

    public void notifyLoss(double price, String winner, int reason) {
        notices.add("loss " + price + " " + winner + " " + reason);
    }
}
