/*
 * Maps the MediaDrm "securityLevel" property string to an ordered level, with UNKNOWN for anything
 * unrecognised.
 */
package dorsafen.otv.sdk.drm;

public enum  OTVDrmSecurityLevel {
    OTVDRMSL_UNKNOWN(0),
    OTVDRMSL_SW(1),             // L3
    OTVDRMSL_HW_CRYPT(2),       // L2
    OTVDRMSL_HW_DECODE(3);      // L1

    private final int mValue;

    OTVDrmSecurityLevel(int value) {
        this.mValue = value;
    }

    public static OTVDrmSecurityLevel fromValue(String value) {
        OTVDrmSecurityLevel returnValue = OTVDRMSL_UNKNOWN;
        // Strings other than "L1", "L2" and "L3", including lower-case forms, keep
        // OTVDRMSL_UNKNOWN; a null value would throw from the switch.
        switch(value) {
            case "L1": returnValue = OTVDRMSL_HW_DECODE;
                       break;
            case "L2": returnValue = OTVDRMSL_HW_CRYPT;
                       break;
            case "L3": returnValue = OTVDRMSL_SW;
                       break;
        }

        return returnValue;
    }
}
