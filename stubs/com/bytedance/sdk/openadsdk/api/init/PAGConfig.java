// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.init): settings sent with every request.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {

    private static volatile String userData;

    private PAGConfig() {
    }

    /** JSON user data the app passes to Pangle. */
    public static void setUserData(String data) {
        userData = data;
    }

    public static String getUserData() {
        return userData;
    }
}
