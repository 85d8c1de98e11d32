/*
 * Mutable description of what to play: media URL, type, token, ad tag URL, optional side-loaded
 * text tracks and optional DRM settings. IOTVUPIPlayer.setSource and
 * OTVUPIPlayerFactory.createPlayer take it. TextTrack and Drm are immutable holders nested here.
 */
package dorsafen.otv.upi;

public class OTVUPISource {
    /**
     * The empty string defaults apply only to the no-argument constructor. The full constructor
     * overwrites them with whatever is passed, null included.
     */
    private String mSrc = "";
    private String mType = "";
    private String mToken = "";
    private String mAdTagURL = "";
    /**
     * Null until set, as is mDrm, so readers must handle a source with no text tracks or DRM.
     */
    private TextTrack[] mTextTracks;
    private Drm mDrm;

    public OTVUPISource() {
    }
    public OTVUPISource( String xSrc, String xType, String xToken, String xAdTagURL, TextTrack[] xTextTracks, Drm xDrm) {
    	mSrc = xSrc;
    	mType = xType;
    	mToken = xToken;
        mAdTagURL = xAdTagURL;
        mTextTracks = xTextTracks;
        mDrm = xDrm;
    }

    public void setSrc(String xSrc) {
        this.mSrc = xSrc;
    }
    public String getSrc() {
        return this.mSrc;
    }

    public void setType(String xType) {
        this.mType = xType;
    }
    public String getType() {
        return this.mType;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getToken() {
        return this.mToken;
    }

    public void setAdTagUrl(String xAdTagUrl) {
        this.mAdTagURL = xAdTagUrl;
    }
    public String getAdTagUrl() {
        return this.mAdTagURL;
    }

    /**
     * Stores the array reference itself, so later changes to the array show through getTextTracks.
     */
    public void setTextTracks(TextTrack[] xTextTracks) {
        this.mTextTracks = xTextTracks;
    }
    public TextTrack[] getTextTracks() {
        return this.mTextTracks;
    }

    public void setDrm(Drm xDrm) {
        this.mDrm = xDrm;
    }
    public Drm getDrm() {
        return this.mDrm;
    }

    /**
     * Holds the same three values as IOTVUPIPlayer.addTextTrack takes. Its fields are final and
     * have no setters.
     */
    public static class TextTrack {
        private final String mUrl;
        private final String mMimeType;
        private final String mLanguage;

        public TextTrack(String xUrl, String xMimeType, String xLanguage) {
            this.mUrl = xUrl;
            this.mMimeType = xMimeType;
            this.mLanguage = xLanguage;
        }

        public String getUrl(){
            return this.mUrl;
        }

        public String getMimeType(){
            return this.mMimeType;
        }

        public String getLanguage(){
            return this.mLanguage;
        }
    }

    /**
     * Fixed at construction: all five values are final and only readable through getters.
     */
    public static class Drm {
        private final String mType;
        private final String mCertificateURL;
        private final String mLicenseURL;
        private final String mSsmServerURL;
        private final  boolean mSsmSyncMode;

        public Drm(String xType, String xCertificateURL, String xLicenseURL, String xSsmServerURL, boolean xSsmSyncMode){
            this.mType = xType;
            this.mCertificateURL = xCertificateURL;
            this.mLicenseURL = xLicenseURL;
            this.mSsmServerURL = xSsmServerURL;
            this.mSsmSyncMode = xSsmSyncMode;
        }

        public String getType(){
            return this.mType;
        }

        public String getCertificateURL() {
            return this.mCertificateURL;
        }

        public String getLicenseURL() {
            return this.mLicenseURL;
        }

        public String getSsmServerURL() {
            return this.mSsmServerURL;
        }

        public boolean isSsmSyncMode() {
            return this.mSsmSyncMode;
        }
    }
}
