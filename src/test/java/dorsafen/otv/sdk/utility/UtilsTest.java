/*
 * Checks three helpers. Utils encodes StreamKey lists to a string that must round-trip, with an
 * empty list giving an empty string and back. Utils.parseException sorts an HTTP status failure as
 * type 1 carrying the status code, and a malformed manifest as type 2. MpdParser, handed the
 * manifest text, reports exactly one success and keeps that text.
 */
package dorsafen.otv.sdk.utility;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import testutil.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void streamKeysRoundTrip() {
        List<StreamKey> keys = Arrays.asList(new StreamKey(0, 1, 2), new StreamKey(1, 0, 3));
        assertEquals(keys, Utils.decodeStreamKeys(Utils.encodeStreamKeys(keys)));
        assertEquals("", Utils.encodeStreamKeys(Collections.emptyList()));
        assertEquals(Collections.emptyList(), Utils.decodeStreamKeys(""));
    }

    @Test
    public void parseExceptionSortsHttpStatusAndMalformedManifest() {
        // The DataSpec only needs a URI; nothing is fetched. The 404 passed here is what getCode
        // must return.
        HttpDataSource.InvalidResponseCodeException notFound =
                new HttpDataSource.InvalidResponseCodeException(404, "Not Found", null,
                        Collections.emptyMap(), new DataSpec(Uri.parse("http://127.0.0.1/x")), new byte[0]);
        ExceptionContent http = Utils.parseException(notFound);
        assertEquals(1, http.getType());
        assertEquals(404, http.getCode());

        ExceptionContent malformed =
                Utils.parseException(ParserException.createForMalformedManifest("bad mpd", null));
        assertEquals(2, malformed.getType());
    }

    @Test
    public void mpdParserGivenItsTextNotifiesOneSuccess() throws IOException {
        MediaServer server = new MediaServer();
        List<String> calls = new ArrayList<>();
        String mpd = new String(getClass().getResourceAsStream("/media/dash/manifest.mpd").readAllBytes(),
                StandardCharsets.UTF_8);
        // The server is stopped right after construction and the single success is asserted at
        // once, so the callback is expected synchronously within the constructor.
        MpdParser parser = new MpdParser(server.url("dash/manifest.mpd"), new MpdParser.MpdDownloadListener() {
            @Override
            public void onFail(MpdParser mpdParser, Throwable e) {
                calls.add("fail");
            }

            @Override
            public void onSuccess(MpdParser mpdParser) {
                calls.add("success");
            }
        }, mpd);
        server.stop();
        assertEquals(Collections.singletonList("success"), calls);
        assertEquals(mpd, parser.getMpd());
    }
}
