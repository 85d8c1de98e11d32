package dorsafen.otv.sdk.drm;

/**
 * DRM information of a key system: its name, its security level and, when it was queried for one,
 * the content type.
 */
public class OTVDrmInfo {
    private final String mName;
    private final OTVDrmSecurityLevel mSecurityLevel;
    private final String mContentType;

    OTVDrmInfo(String name, OTVDrmSecurityLevel securityLevel) {
        this(name, securityLevel, "");
    }

    OTVDrmInfo(String name, OTVDrmSecurityLevel securityLevel, String contentType) {
        mName = name;
        mSecurityLevel = securityLevel;
        mContentType = contentType;
    }

    /**
     * @return the key system name, e.g. "com.widevine.alpha"
     */
    public String name() {
        return mName;
    }

    /**
     * @return the security level of the key system
     */
    public OTVDrmSecurityLevel securityLevel() {
        return mSecurityLevel;
    }

    /**
     * @return the content type queried, or "" when none was
     */
    public String contentType() {
        return mContentType;
    }
}
