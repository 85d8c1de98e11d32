package dorsafen.otv.sdk.prm;

import dorsafen.cpak.api.IPakCoreLicense;

/**
 * A license to import into PAK, made of its DCM, DMM and signaling. Any of them is null when the
 * server did not give it.
 */
class PAKCoreLicense implements IPakCoreLicense {

  private final String mDcm;
  private final String mDmm;
  private final String mSignaling;

  PAKCoreLicense(String dcm, String dmm, String signaling) {
    mDcm = dcm;
    mDmm = dmm;
    mSignaling = signaling;
  }

  public String getDcm() {
    return mDcm;
  }

  public String getDmm() {
    return mDmm;
  }

  public String getSignaling() {
    return mSignaling;
  }
}
