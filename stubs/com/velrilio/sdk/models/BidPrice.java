// Stand-in for the mediation SDK's bid price model (com.velrilio.sdk.models.BidPrice).
package com.velrilio.sdk.models;

public class BidPrice {
    public final String price;

    public BidPrice(String price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return price;
    }
}
