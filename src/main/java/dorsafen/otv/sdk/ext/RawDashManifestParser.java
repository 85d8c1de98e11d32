package dorsafen.otv.sdk.ext;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Parses a DASH manifest into a RawDashManifest, which keeps the MPD text.
 */
public class RawDashManifestParser extends DashManifestParser {
    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        byte[] raw = Util.toByteArray(inputStream);
        DashManifest manifest = super.parse(uri, new ByteArrayInputStream(raw));
        return new RawDashManifest(manifest, new String(raw, StandardCharsets.UTF_8));
    }
}
