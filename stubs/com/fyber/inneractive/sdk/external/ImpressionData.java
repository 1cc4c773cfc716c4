// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): facts about one impression.
package com.fyber.inneractive.sdk.external;

public class ImpressionData {

    public static class Pricing {
        private final double value;
        private final String currency;

        public Pricing(double value, String currency) {
            this.value = value;
            this.currency = currency;
        }

        /** Price per thousand impressions. */
        public double getValue() {
            return value;
        }

        public String getCurrency() {
            return currency;
        }
    }

    private final String creativeId;
    private final Pricing pricing;

    public ImpressionData(String creativeId, Pricing pricing) {
        this.creativeId = creativeId;
        this.pricing = pricing;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public Pricing getPricing() {
        return pricing;
    }
}
