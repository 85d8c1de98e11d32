package dorsafen.otv.upi;

import android.content.Context;

import dorsafen.otv.sdk.utility.Utils;

public class OTVUPIPlayerFactory {

    /**
     * Returns null under unit tests or when xContext is null, so callers must check. xSrc is
     * passed through unchecked.
     */
    public static IOTVUPIPlayer createPlayer(Context xContext, OTVUPISource xSrc) {
        if(Utils.isUTTest()) {
            // Under unit tests the factory refuses to create a player
            return null;
        }

        if (xContext != null) {
            return new OTVUPIPlayer(xContext, xSrc);
        }
        return null;
    }
}
