// Stands in for Bigo's ads SDK (sg.bigo.ads.api): its init entry point, plus static hooks for tests.
package sg.bigo.ads.api;

import android.content.Context;

public final class BigoAdSdk {

    public interface InitListener {
        void onInitialized();
    }

    private static volatile String appId;
    private static volatile Context appContext;
    private static AdError nextLoadError;
    private static AdError nextShowError;
    private static boolean closeNextEarly;
    private static final java.util.Map<String, Double> slotBids = new java.util.concurrent.ConcurrentHashMap<>();

    private BigoAdSdk() {
    }

    /** Records the app id; the SDK counts as initialised from then on. */
    public static void initialize(Context context, String appId, InitListener listener) {
        appContext = context.getApplicationContext();
        BigoAdSdk.appId = appId;
        if (listener != null) listener.onInitialized();
    }

    public static boolean isInitialized() {
        return appId != null;
    }

    /** The app id the SDK was initialised with, or null before init. */
    public static String getAppId() {
        return appId;
    }

    /** Test hook: the next load fails with this error. */
    public static synchronized void failNextLoad(AdError error) {
        nextLoadError = error;
    }

    /** Test hook: the next show fails with this error (onAdError). */
    public static synchronized void failNextShow(AdError error) {
        nextShowError = error;
    }

    /** Test hook: the next full-screen ad is closed before its end (no reward; a splash is skipped). */
    public static synchronized void closeNextEarly() {
        closeNextEarly = true;
    }

    /** Test hook: the slot is a bidding placement, whose loads come with a bid of this price. */
    public static void setSlotBid(String slotId, double price) {
        slotBids.put(slotId, price);
    }

    /** Test hook: back to the state before init, with no pending failures. */
    public static synchronized void reset() {
        appId = null;
        appContext = null;
        nextLoadError = null;
        nextShowError = null;
        closeNextEarly = false;
        slotBids.clear();
    }

    static Double slotBid(String slotId) {
        return slotBids.get(slotId);
    }

    static Context getContext() {
        return appContext;
    }

    static synchronized AdError takeLoadError() {
        AdError error = nextLoadError;
        nextLoadError = null;
        return error;
    }

    static synchronized boolean takeCloseEarly() {
        boolean early = closeNextEarly;
        closeNextEarly = false;
        return early;
    }

    static synchronized AdError takeShowError() {
        AdError error = nextShowError;
        nextShowError = null;
        return error;
    }
}
