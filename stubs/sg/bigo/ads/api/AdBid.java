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

    // The stand-in has no ad server to tell the auction outcome to.
    public void notifyWin(double price, String winner) {
    }

    public void notifyLoss(double price, String winner, int reason) {
    }
}
