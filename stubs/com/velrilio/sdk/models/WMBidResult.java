// Stand-in for the mediation SDK's bidding outcome (com.velrilio.sdk.models.WMBidResult): won or lost, and the winning price.
package com.velrilio.sdk.models;

public class WMBidResult {
    public final boolean isWin;
    public final String winEcpm;

    public WMBidResult(boolean isWin, String winEcpm) {
        this.isWin = isWin;
        this.winEcpm = winEcpm;
    }
}
