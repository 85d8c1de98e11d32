package com.dorsafen.nxg.quickmarkview;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;

import pbf2.Quickmark;

/**
 * <p>This class represents a standard QuickMarkView blob received by Helper<p/>
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
class Blob {

  //for security reasons we limit the size of a blob to 2Mb
  private final static int BLOB_SIZE_UPPER_LIMIT = 2 * 1024 * 1024;

  private String blobVersion;

  private boolean reusePreviousTimeline;
  private int fetchInterval;
  private String serverVersion;
  private String surfaceId;
  private ArrayList<TimelineEntry> timelineEntries;
  //this is the raw byte array of the blob prior to parsing; it is handed
  //to the blob saver once the blob has been parsed
  private final byte[] blobData;

  /**
   * When true, parse skips the issue/expiry window check and never calls the blob saver.
   */
  private final boolean checkValidityDisabled;
  private final String previousSurfaceId;
  private final SignatureCalculator signatureCalculator;
  private final BlobSaver blobSaver;

  /**
   * This constructor only checks that signatureCalculator is not null and that the blob
   * is neither empty nor too large
   * It is the user responsibility to call parse() method once the blob has been instantiated
   * @param blobData the byte[] representation of the entire blob
   * @param disableCheckValidity if set to true, then the timeline won't be validated with regards to the validity period (start issue date, expiration date)
   * @param previousSurfaceId the surface ID of the timeline received prior to this blob
   * @throws BlobParsingException
   */
  Blob(byte[] blobData, boolean disableCheckValidity, String previousSurfaceId,
       SignatureCalculator signatureCalculator, BlobSaver blobSaver) throws BlobParsingException, BadParameterException
  {
    if(signatureCalculator == null)
      throw new BadParameterException("null parameter is not allowed");

    // Size is checked before emptiness. Both raise BlobParsingException rather than
    // BadParameterException, and blobSaver may be null.
    if(blobData.length > Blob.BLOB_SIZE_UPPER_LIMIT)
      throw new BlobParsingException("blob is too large");

    if(blobData.length == 0)
      throw new BlobParsingException("blob is empty");

    this.blobData = blobData;
    checkValidityDisabled = disableCheckValidity;
    this.previousSurfaceId = previousSurfaceId;
    this.signatureCalculator = signatureCalculator;
    this.blobSaver = blobSaver;
  }

  /**
   * Recomputes the signature over the parsed timeline and compares it byte for byte with the one
   * carried in the blob. An empty carried or computed signature is rejected.
   */
  void checkSignature(Quickmark.Timeline timeline, ByteString tlSignature)
      throws BlobParsingException
  {
    //ensure timeline has a signature
    if(tlSignature.isEmpty())
      throw new BlobParsingException("blob has no signature");

    //retrieve raw data from timeline
    byte[] tlData;
    // The bytes signed are the protobuf re-encoding of the parsed timeline message, not a slice of
    // blobData.
    tlData = timeline.toByteArray();

    //compute the digest of this timeline
    byte[] computedSignature;
    computedSignature = signatureCalculator.sign(tlData);
    if((computedSignature == null) || (computedSignature.length == 0))
      throw new BlobParsingException("computed signature is null or empty");

    //compare that with the one mentioned into the blob
    if(!Arrays.equals(tlSignature.toByteArray(), computedSignature))
      throw new BlobParsingException("blob has bad signature");
  }

  /**
   * Timestamps are 32-bit ints read as unsigned seconds, so values above 2^31 stay positive. For
   * example, -1 becomes 4294967295.
   */
  private static long getUnsignedInt(int x) { return x & 0x00000000ffffffffL; }

  /**
   * Parses the blob, checks its signature and, unless disabled, its validity period
   *
   * This implementation is limited to the processing of only one (the first received) <timeline> element
   *
   * @throws BlobParsingException
   */
  void parse() throws BlobParsingException {
    //parse
    Quickmark.Blob protoBlob;
    try
    {
      // Any parsing failure is reported with one generic message, and the cause is dropped.
      protoBlob = Quickmark.Blob.parseFrom(blobData);
    }
    catch (Exception e)
    {
      throw new BlobParsingException("protobuf parsing error");
    }

    if(!protoBlob.hasTlData())
      throw new BlobParsingException("blob has empty timeline");

    blobVersion = protoBlob.getVersion();

    Quickmark.Timeline timeline;
    timeline = protoBlob.getTlData();
    serverVersion = timeline.getServerVersion();

    //detect any tampering
    checkSignature(timeline, protoBlob.getTlSignature());

    //add a guard band to compensate potential clock differences between backoffice and player (3min)
    final long GUARD_BAND = 180;
    // Times are compared in seconds. The 180 s margin widens the window at both ends: issued at
    // 1000 and expiring at 2000 accepts now from 820 to 2180.
    long now, iat, exp;
    now = System.currentTimeMillis() / 1000;
    exp = getUnsignedInt(timeline.getExpirationDate()) + GUARD_BAND;
    iat = getUnsignedInt(timeline.getIssuedAt()) - GUARD_BAND;

    if(!checkValidityDisabled && (now < iat))
      throw new BlobParsingException("blob is not valid yet");

    if(!checkValidityDisabled && (now > exp))
      throw new BlobParsingException("blob has expired");

    surfaceId = timeline.getTimelineHash();

    fetchInterval = timeline.getTimelineFetchInterval();
    int entryCount;
    entryCount = timeline.getEntryListCount();
    // A timeline without entries is accepted only when it asks to reuse the previous timeline.
    if((entryCount == 0) && (timeline.getReusePreviousTimeline() == false))
      throw new BlobParsingException("blob has no timeline entry");

    //check if Player shall keep the previous timeline and just
    //refresh the content of the URL
    if(timeline.getReusePreviousTimeline()) {
      // Reuse is allowed only when a previous surface ID exists and equals this timeline's hash.
      if((previousSurfaceId == null) || (previousSurfaceId.isEmpty()))
        throw new BlobParsingException("undefined previous surface ID");

      if(!previousSurfaceId.equals(timeline.getTimelineHash())) // reuseScreen: mismatching surface ID
        throw new BlobParsingException("inconsistent surface ID");

      // In this branch timelineEntries stays null, so callers must check isReusePreviousTimeline
      // before reading entries.
      reusePreviousTimeline = true;
    } else {
      //instantiate object for storing data
      timelineEntries = new ArrayList<TimelineEntry>(1);

      //collect timeline entries
      for (int i = 0; i < timeline.getEntryListCount(); i++) {
        Quickmark.TimelineEntry entry;

        entry = timeline.getEntryList(i);
        timelineEntries.add(new TimelineEntry(entry.getSurfaceData().toByteArray(),
            entry.getDisplayDuration()));
      }

      //call the blob saver callback to let user save the blob
      if (!checkValidityDisabled && (blobSaver != null)) {
        // The raw blob is saved only after the signature, validity and entry checks have passed,
        // and never when validity checks are disabled.
        blobSaver.save(blobData);
      }
    }
  }

  /** @return the server version stated in the timeline */
  String getServerVersion() { return serverVersion; }

  /** @return the version of the blob */
  String getBlobVersion() { return blobVersion; }

  /** @return true if the Player is expected to keep the previous timeline */
  boolean isReusePreviousTimeline() { return reusePreviousTimeline; }

  /** @return the timebase after which a Player is expected to check for an update */
  int getFetchInterval() { return fetchInterval; }

  /**
   * @return timeline Id (Hash calculated by the backoffice)
   */
  String getSurfaceId () { return surfaceId; }

  /**
   * @return list of timeline entries received in this blob
   */
  ArrayList<TimelineEntry> getTimelineEntries() { return timelineEntries; }

  /**
   * releases all resources during application closure
   */
  void close() {
    // timelineEntries is null for reuse blobs or when parse has not completed.
    if(timelineEntries != null)
      timelineEntries.clear();
  }
}
