package types;

/**
 * Names of the product slots: 1 weekly or monthly, 2 two- or three-month, 4 six-month or annual,
 * 8 lifetime, 16 trial.
 */
public final class SkuType {
    private SkuType() {
    }

    public static String getName(int skuType) {
        switch (skuType) {
            case 1:
                return "MONTHLY";
            case 2:
                return "QUARTERLY";
            case 4:
                return "YEARLY";
            case 8:
                return "LIFETIME";
            case 16:
                return "TRIAL";
            default:
                return "UNKNOWN(" + skuType + ")";
        }
    }

    public static String getAnalyticsName(int skuType) {
        return skuType == 1 || skuType == 2 || skuType == 4 || skuType == 8 || skuType == 16
                ? getName(skuType).toLowerCase(java.util.Locale.US) : "unknown";
    }
}
