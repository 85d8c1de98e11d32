/*
 * Replaces MediaDrm's native calls under Robolectric with an in-memory device. Static maps keyed
 * by session or key set id carry state across MediaDrm instances: getKeyRequestNative remembers
 * each session's key type, provideKeyResponse stores the response as that session's key and, for
 * offline requests, under a new key set id, and decryptNative uses the stored key. Byte-array ids
 * are wrapped in ByteBuffer so lookups compare contents, not array identity.
 */
package testutil;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import dorsafen.otv.sdk.drm.OTVDRM;

/**
 * A device DRM for Widevine and Connect: sessions need provisioning (from {@link #provisionUrl}),
 * key requests carry the init data, a key response is the session's AES-128 key and is reported
 * usable, and crypto sessions decrypt AES-CBC with it. An offline key response is also kept under a
 * new key set id, which later sessions restore.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
  /**
   * While false, openSessionNative throws NotProvisionedException; an accepted provision response
   * sets it back to true.
   */
  public static boolean provisioned = true;
  public static String provisionUrl = "";
  /**
   * The key per session, removed when that session closes.
   */
  private static final Map<ByteBuffer, byte[]> keys = new HashMap<>();
  /**
   * Offline responses by key set id; only reset clears them, so a later session can restore them.
   */
  private static final Map<ByteBuffer, byte[]> offlineKeys = new HashMap<>();
  private static final Map<ByteBuffer, Integer> keyTypes = new HashMap<>();
  /**
   * Numbers session ids "session1", "session2" and so on; reset leaves it as is, so numbering
   * continues across tests.
   */
  private static int sessions;
  /** The sessions opened and not closed yet. */
  public static final AtomicInteger openSessions = new AtomicInteger();
  /**
   * Each instance starts with securityLevel "L1", which setPropertyString can change.
   */
  private final Map<String, String> properties = new HashMap<>(Map.of("securityLevel", "L1"));
  private final Map<String, byte[]> byteProperties = new HashMap<>();
  /**
   * The reference native_setup receives, passed back when posting events so they reach this
   * MediaDrm.
   */
  private Object ref;
  @RealObject private MediaDrm realDrm;

  /** Custom shadows are not reset by Robolectric: tests that change the device call this. */
  public static void reset() {
    provisioned = true;
    provisionUrl = "";
    keys.clear();
    offlineKeys.clear();
    keyTypes.clear();
    openSessions.set(0);
  }

  /** Serves dash/manifest.mpd at {@code path} with a Widevine PSSH inserted before {@code anchor}. */
  public static void serveProtectedDash(MediaServer server, String path, String anchor) {
    String pssh = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "kid".getBytes()), Base64.NO_WRAP);
    server.handle(path, ex -> {
      // Inserts the ContentProtection element before every occurrence of anchor; the manifest is
      // read again on each request.
      byte[] mpd = new String(ShadowMediaDrm.class.getResourceAsStream("/media/dash/manifest.mpd").readAllBytes())
          .replace(anchor, "<ContentProtection schemeIdUri=\"urn:uuid:" + C.WIDEVINE_UUID
              + "\"><cenc:pssh xmlns:cenc=\"urn:mpeg:cenc:2013\">" + pssh + "</cenc:pssh></ContentProtection>"
              + anchor).getBytes();
      ex.sendResponseHeaders(200, mpd.length);
      ex.getResponseBody().write(mpd);
      ex.close();
    });
  }

  @Implementation
  protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int level) {
    ByteBuffer b = ByteBuffer.wrap(uuid);
    // Reads the 16-byte id as two big-endian longs, the same layout UUID uses for its most and
    // least significant halves.
    UUID id = new UUID(b.getLong(), b.getLong());
    return id.equals(C.WIDEVINE_UUID) || id.equals(OTVDRM.CONNECT_UUID);
  }

  @Implementation
  protected void native_setup(Object weakThis, byte[] uuid, String packageName) throws UnsupportedSchemeException {
    if (!isCryptoSchemeSupportedNative(uuid, null, 0)) {
      throw new UnsupportedSchemeException("unsupported");
    }
    ref = weakThis;
    ReflectionHelpers.setField(realDrm, "mNativeContext", 1L);
  }

  @Implementation
  protected synchronized byte[] openSessionNative(int level) throws NotProvisionedException {
    if (!provisioned) {
      throw new NotProvisionedException("not provisioned");
    }
    openSessions.incrementAndGet();
    // Pre-increment, so the first id is "session1".
    return ("session" + ++sessions).getBytes();
  }

  @Implementation
  protected void closeSessionNative(byte[] sessionId) {
    openSessions.decrementAndGet();
    keys.remove(ByteBuffer.wrap(sessionId));
  }

  @Implementation
  protected MediaDrm.KeyRequest getKeyRequestNative(byte[] sessionId, byte[] init, String mime, int type,
      HashMap<String, String> options) {
    keyTypes.put(ByteBuffer.wrap(sessionId), type);
    MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
    // A request with no init data still carries one byte, so the licence request body is never
    // empty.
    ReflectionHelpers.setField(request, "mData", init == null ? new byte[] {'?'} : init);
    ReflectionHelpers.setField(request, "mDefaultUrl", "");
    return request;
  }

  @Implementation
  protected byte[] provideKeyResponse(byte[] sessionId, byte[] response) throws DeniedByServerException {
    if (response.length == 0) {
      // An empty licence response stands for a refusal by the server.
      throw new DeniedByServerException("no licence");
    }
    keys.put(ByteBuffer.wrap(sessionId), response);
    byte[] keySetId = new byte[0];
    // Only a session whose last key request was offline gets a key set id, numbered from the map's
    // size, so the first is "keyset0"; other sessions get an empty id.
    if (Integer.valueOf(MediaDrm.KEY_TYPE_OFFLINE).equals(keyTypes.get(ByteBuffer.wrap(sessionId)))) {
      keySetId = ("keyset" + offlineKeys.size()).getBytes();
      offlineKeys.put(ByteBuffer.wrap(keySetId), response);
    }
    Object status = ReflectionHelpers.callConstructor(MediaDrm.KeyStatus.class,
        from(byte[].class, "kid".getBytes()), from(int.class, MediaDrm.KeyStatus.STATUS_USABLE));
    // Reports to this MediaDrm that the session's single key "kid" is usable, as a device does
    // once keys load.
    ReflectionHelpers.callStaticMethod(MediaDrm.class, "postEventFromNative", from(Object.class, ref),
        from(int.class, 202), from(int.class, 0), from(int.class, 0), from(byte[].class, sessionId),
        from(byte[].class, null), from(long.class, 0L), from(List.class, List.of(status)),
        from(boolean.class, true));
    return keySetId;
  }

  @Implementation
  protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
    // Copies the offline response into the session so decryptNative and queryKeyStatus see a key.
    keys.put(ByteBuffer.wrap(sessionId), offlineKeys.get(ByteBuffer.wrap(keySetId)));
  }

  @Implementation
  protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
    // Both remaining durations read "86400" while the session holds a key and "0" otherwise.
    String left = keys.get(ByteBuffer.wrap(sessionId)) == null ? "0" : "86400";
    return new HashMap<>(Map.of("LicenseDurationRemaining", left, "PlaybackDurationRemaining", left));
  }

  @Implementation
  protected MediaDrm.ProvisionRequest getProvisionRequestNative(int certType, String authority) {
    MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
    ReflectionHelpers.setField(request, "mData", "device".getBytes());
    ReflectionHelpers.setField(request, "mDefaultUrl", provisionUrl);
    return request;
  }

  @Implementation
  protected MediaDrm.Certificate provideProvisionResponseNative(byte[] response) throws DeniedByServerException {
    if (response.length == 0) {
      throw new DeniedByServerException("no certificate");
    }
    // Any non-empty response provisions the device; the flag is static, so later sessions on any
    // instance open.
    provisioned = true;
    return null;
  }

  @Implementation
  protected String getPropertyString(String name) {
    return properties.getOrDefault(name, "");
  }

  @Implementation
  protected void setPropertyString(String name, String value) {
    properties.put(name, value);
  }

  @Implementation
  protected byte[] getPropertyByteArray(String name) {
    return byteProperties.get(name);
  }

  @Implementation
  protected void setPropertyByteArray(String name, byte[] value) {
    byteProperties.put(name, value);
  }

  @Implementation
  protected static byte[] decryptNative(MediaDrm drm, byte[] sessionId, byte[] keyId, byte[] input, byte[] iv)
      throws Exception {
    // Decrypts with the session's stored response as the AES key, in CBC mode with PKCS5 padding.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys.get(ByteBuffer.wrap(sessionId)), "AES"),
        new IvParameterSpec(iv));
    return cipher.doFinal(input);
  }
}
