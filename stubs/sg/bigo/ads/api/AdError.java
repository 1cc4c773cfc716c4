// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a load or show error.
package sg.bigo.ads.api;

public class AdError {

    public static final int ERROR_CODE_UNINITIALIZED = 1000;
    public static final int ERROR_CODE_NO_FILL = 1001;
    public static final int ERROR_CODE_ACTIVITY_MISSING = 1002;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
