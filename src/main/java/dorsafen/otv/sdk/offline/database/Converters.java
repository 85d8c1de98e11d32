package dorsafen.otv.sdk.offline.database;

import androidx.room.TypeConverter;

import dorsafen.otv.sdk.offline.OTVDownloadState;

/**
 * Stores an OTVDownloadState as its own value (not its ordinal).
 */
public class Converters {

    @TypeConverter
    public static int fromOTVDownloadState(OTVDownloadState xState) {
        return xState.getValue();
    }

    @TypeConverter
    public static OTVDownloadState intToOTVDownloadState(int xValue) {
        return OTVDownloadState.fromValue(xValue);
    }
}
