/*
 * Tests the Connect DRM path under ShadowMediaDrm. OTVConnectManager provisions through a local
 * server, and licence pre-delivery reports success counts and failure code pairs to a listener.
 * The tests also check that a byte array given to the manager reaches the DRM plugin and that
 * ConnectDecryptor decrypts with the licence of the session it names. Listener callbacks come from
 * other threads, so they push strings into a blocking queue that result() polls. tearDown releases
 * the manager singleton, resets the shadow's static state and stops the server.
 */
package dorsafen.otv.sdk.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaDrm;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dorsafen.otv.sdk.drm.OTVDRM;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import testutil.MediaServer;
import testutil.Replier;
import testutil.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class OTVConnectTest {
    private final MediaServer server = new MediaServer();
    private final Replier provisioning = new Replier(200, "CERT");
    /**
     * The licence body lists three entitlements, which the success test expects back as
     * onSuccess(3).
     */
    private final Replier licences = new Replier(200, "{\"entitlements\":[1,2,3]}");
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * One callback aimed at /licence is shared by the manager and the pre-delivery objects in the
     * tests that use it.
     */
    private final OTVConnectMediaDrmCallback callback = new OTVConnectMediaDrmCallback(server.url("licence"));
    /**
     * Each outcome becomes one queue entry, either "licences n" or "failure type code", so a test
     * compares exact strings.
     */
    private final OTVConnectLicensePreDeliveryListener preDeliveryListener = new OTVConnectLicensePreDeliveryListener() {
        @Override
        public void onSuccess(int numLicense) {
            results.add("licences " + numLicense);
        }

        @Override
        public void onFailure(int errorType, int errorCode) {
            results.add("failure " + errorType + " " + errorCode);
        }
    };

    @After
    public void tearDown() {
        OTVConnectManager.releaseInstance();
        ShadowMediaDrm.reset();
        server.stop();
    }

    /**
     * Returns null when nothing arrives within ten seconds, so the following assertEquals fails
     * instead of the test hanging.
     */
    private String result() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void managerProvisionsAndPreDeliveryFetchesTheLicences() throws Exception {
        server.handle("/provision", provisioning).handle("/licence", licences);
        // Here the shadow's provisioning URL is wrapped in double quotes, unlike in the failure
        // test; the provisioning request is still expected at /provision.
        ShadowMediaDrm.provisioned = false;
        ShadowMediaDrm.provisionUrl = "\"" + server.url("provision") + "\"";
        OTVConnectManager.createInstance(new byte[] {1}, callback);
        OTVConnectManager manager = OTVConnectManager.getInstance();
        assertFalse(manager.isProvisioned());
        manager.provision(new OTVConnectProvisionListener() {
            @Override
            public void onProvisionCompleted() {
                results.add("provisioned");
            }

            @Override
            public void onProvisionError(Exception e) {
                results.add("provision error");
            }
        });
        assertEquals("provisioned", result());
        assertTrue(manager.isProvisioned());
        // Each Replier records a request as method, path and body, and keeps the request headers
        // in the same order.
        assertEquals("POST /provision device", provisioning.requests.get(0));
        assertEquals("application/json", provisioning.headers.get(0).getFirst("Content-Type"));

        OTVConnectLicensePreDelivery preDelivery = new OTVConnectLicensePreDelivery(callback, preDeliveryListener);
        preDelivery.fetchLicense();
        assertEquals("licences 3", result());
        assertEquals("POST /licence ?", licences.requests.get(0));
        preDelivery.release();
    }

    @Test
    public void preDeliveryFailuresGiveTheirCodePairs() throws Exception {
        // reply() changes the Replier's answer and returns the Replier, so the 500 is in place
        // when the handler is registered.
        server.handle("/provision", provisioning.reply(500, "")).handle("/licence", licences);
        ShadowMediaDrm.provisioned = false;
        ShadowMediaDrm.provisionUrl = server.url("provision");
        OTVConnectLicensePreDelivery preDelivery = new OTVConnectLicensePreDelivery(callback, preDeliveryListener);
        preDelivery.fetchLicense();
        // With the device unprovisioned and provisioning answering 500, fetchLicense reports the
        // pair -3000 -3006.
        assertEquals("failure -3000 -3006", result());

        // Marking the shadow provisioned takes provisioning out of the path. A 400 with errorCode
        // 5005 then gives -3100 and that code, a 200 carrying an errorCode gives -3000 -1004, and
        // an empty 200 gives -3000 -3001.
        ShadowMediaDrm.provisioned = true;
        licences.reply(400, "{\"errorCode\":5005}");
        preDelivery.fetchLicense();
        assertEquals("failure -3100 5005", result());
        licences.reply(200, "{\"errorCode\":12}");
        preDelivery.fetchLicense();
        assertEquals("failure -3000 -1004", result());
        licences.reply(200, "");
        preDelivery.fetchLicense();
        assertEquals("failure -3000 -3001", result());
        preDelivery.release();
    }

    @Test
    public void preDeliveryReportsAFailureThatIsNoConnectCallbackError() throws Exception {
        // A plain OTVHttpMediaDrmCallback whose server answers 500 is reported with the same -3000
        // -1004 pair as the 200-with-errorCode case above.
        server.handle("/licence", licences.reply(500, ""));
        OTVConnectLicensePreDelivery preDelivery = new OTVConnectLicensePreDelivery(
                new OTVHttpMediaDrmCallback(server.url("licence")), preDeliveryListener);
        preDelivery.fetchLicense();
        assertEquals("failure -3000 -1004", result());
        preDelivery.release();
    }

    @Test
    public void managerBuiltFromItsPartsGivesThePluginTheOpVault() throws Exception {
        // Builds the manager directly from a MediaDrm, a main-looper Handler and a HandlerThread
        // instead of createInstance. The byte array passed in must come back from the plugin as
        // the dorsafenOpVault property.
        MediaDrm drm = new MediaDrm(OTVDRM.CONNECT_UUID);
        OTVConnectManager manager = new OTVConnectManager(new byte[] {7}, callback, drm,
                new Handler(Looper.getMainLooper()), new HandlerThread("connect"));
        assertArrayEquals(new byte[] {7}, drm.getPropertyByteArray("dorsafenOpVault"));
        manager.release();
    }

    @Test
    public void decryptWaitsForItsOwnSessionsLicenceWhenAnotherArrivesFirst() throws Exception {
        Thread test = Thread.currentThread();
        Replier keys = new Replier(200, "0123456789abcdef");
        // keys.requests stays empty until keys.handle has answered one request, so only the first
        // licence request is parked; later ones go straight through.
        server.handle("/licence", ex -> {
            // The first licence is held until the decrypt below waits for the second.
            while (keys.requests.isEmpty() && test.getState() != Thread.State.TIMED_WAITING) {
                LockSupport.parkNanos(1_000_000);
            }
            keys.handle(ex);
        });
        OTVConnectManager.createInstance(new byte[] {1}, callback);
        ConnectDecryptor decryptor = new ConnectDecryptor();
        // Opens sessions A and B, then decrypts with B; B's licence request is the second one the
        // server records.
        assertTrue(decryptor.openDescramblingSession("PRM=A\""));
        assertTrue(decryptor.openDescramblingSession("PRM=B\""));
        // The 16-byte string served as every licence body is used as the AES key to encrypt
        // "clear" in CBC mode with an all-zero IV, and the same IV is passed to decryptData.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"),
                new IvParameterSpec(new byte[16]));
        // Decrypting for B must return the plaintext even though A's licence request was the first
        // to come in.
        byte[] clear = decryptor.decryptData(cipher.doFinal("clear".getBytes()), "PRM=B\"", new byte[16]);
        assertEquals("clear", new String(clear));
        assertEquals("POST /licence B", keys.requests.get(1));
    }
}
