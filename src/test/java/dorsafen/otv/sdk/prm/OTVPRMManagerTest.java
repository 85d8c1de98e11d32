/*
 * Checks that an OTVPRMManager with no PAK behind it turns every call into a no-op. preparePAK
 * answers false, no listener is called, the PRM server gets no request and no PakCore instance is
 * left. The calls run in the order an app would make them (prepare, initialize, download, remove,
 * release), so each step meets the state the previous one left.
 */
package dorsafen.otv.sdk.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.cpak.api.PakCore;
import testutil.Loop;
import testutil.MediaServer;
import testutil.Replier;

@RunWith(RobolectricTestRunner.class)
public class OTVPRMManagerTest {
    private final MediaServer server = new MediaServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void everyEntryAnswersThatPakIsNotSupported() {
        // The handler would answer 200 with an empty JSON object, so the test rests on its request
        // list staying empty rather than on a failed request.
        Replier prmServer = new Replier(200, "{}");
        server.handle("/prm", prmServer);
        List<String> events = new CopyOnWriteArrayList<>();
        OTVPRMManager prm = new OTVPRMManager();
        prm.addPRMSessionEventListener(new OTVPRMSessionEventListener() {
            @Override
            public void onPrmKeysLoadedSuccess() {
                events.add("loaded");
            }

            @Override
            public void onPrmKeysLoadedFail(OTVPRMException exception) {
                events.add("failed");
            }
        });
        prm.setPakLogLevel(OTVPRMManager.PAK_LOG_LEVEL_VERBOSE);
        // False is expected whatever key bytes are passed; the test does not depend on their
        // content.
        assertFalse(prm.preparePAK(RuntimeEnvironment.getApplication(), new byte[16]));
        prm.initializePrmWithCallbacks(new OTVSSPPRMNonSilentCallback(server.url("prm")), new OTVPAKReadyListener() {
            @Override
            public void onReady() {
                events.add("ready");
            }

            @Override
            public void onError() {
                events.add("error");
            }
        });
        assertFalse(prm.isPrmInitialized());
        prm.downloadLicense("syntax", "content", true);
        prm.removeLicense("syntax", "content");
        prm.releasePAK(true);
        // Running the loop for 500 ms lets any asynchronously posted callback or request arrive
        // before the empty lists are checked.
        Loop.run(500);
        assertNull(PakCore.getInstance());
        assertEquals(List.of(), events);
        assertEquals(List.of(), prmServer.requests);
    }
}
