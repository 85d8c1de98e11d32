package dorsafen.otv.sdk.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testutil.MediaServer;
import testutil.Replier;
import testutil.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class OTVConnectTest {
    private final MediaServer server = new MediaServer();
    private final Replier provisioning = new Replier(200, "CERT");
    private final Replier licences = new Replier(200, "{\"entitlements\":[1,2,3]}");
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final OTVConnectMediaDrmCallback callback = new OTVConnectMediaDrmCallback(server.url("licence"));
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

    private String result() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void managerProvisionsAndPreDeliveryFetchesTheLicences() throws Exception {
        server.handle("/provision", provisioning).handle("/licence", licences);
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
        server.handle("/provision", provisioning.reply(500, "")).handle("/licence", licences);
        ShadowMediaDrm.provisioned = false;
        ShadowMediaDrm.provisionUrl = server.url("provision");
        OTVConnectLicensePreDelivery preDelivery = new OTVConnectLicensePreDelivery(callback, preDeliveryListener);
        preDelivery.fetchLicense();
        assertEquals("failure -3000 -3006", result());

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
}
