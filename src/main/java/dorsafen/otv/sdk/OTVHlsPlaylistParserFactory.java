package dorsafen.otv.sdk;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.hls.PRMAes128DataSource;
import dorsafen.otv.sdk.hls.PRMDecryptorFactory;

/**
 * Starts HLS live playback a number of segments back from the end of the stream: a live media
 * playlist without its own EXT-X-START is read as if it had one that many target durations back.
 * EXT-X-KEY lines whose URI carries "prm=" are kept from ExoPlayer's own AES path: their segments
 * are read as clear and decrypted by the PRM decryptor through {@link #decrypting}.
 */
class OTVHlsPlaylistParserFactory implements HlsPlaylistParserFactory {
    private static final Pattern PRM_KEY_LINE = Pattern.compile("(?im)^#EXT-X-KEY:.*prm=.*$");
    private final HlsPlaylistParserFactory mParserFactory = new DefaultHlsPlaylistParserFactory();
    private final int mStartSegmentIndex;
    // Segment URI -> (key URI, IV) of the segments under a PRM key.
    private final Map<String, Pair<Uri, byte[]>> mPrmKeys = new ConcurrentHashMap<>();

    OTVHlsPlaylistParserFactory(int xStartSegmentIndex) {
        mStartSegmentIndex = xStartSegmentIndex;
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        return startingBack(mParserFactory.createPlaylistParser());
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
        return startingBack(
                mParserFactory.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist));
    }

    /** Wraps the HLS media data source so that segments under a PRM key are decrypted. */
    DataSource decrypting(DataSource upstream) {
        return new PrmSegmentDataSource(upstream);
    }

    private ParsingLoadable.Parser<HlsPlaylist> startingBack(ParsingLoadable.Parser<HlsPlaylist> parser) {
        return (uri, inputStream) -> {
            String text = new String(Util.toByteArray(inputStream), StandardCharsets.UTF_8);
            HlsPlaylist playlist = parser.parse(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            if (playlist instanceof HlsMediaPlaylist && PRM_KEY_LINE.matcher(text).find()) {
                for (HlsMediaPlaylist.Segment segment : ((HlsMediaPlaylist) playlist).segments) {
                    String keyUri = segment.fullSegmentEncryptionKeyUri;
                    if (keyUri != null && keyUri.toLowerCase().contains("prm=")) {
                        mPrmKeys.put(UriUtil.resolve(playlist.baseUri, segment.url), Pair.create(
                                UriUtil.resolveToUri(playlist.baseUri, keyUri), ivBytes(segment.encryptionIV)));
                    }
                }
                text = PRM_KEY_LINE.matcher(text).replaceAll("#EXT-X-KEY:METHOD=NONE");
                playlist = parser.parse(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            }
            if (playlist instanceof HlsMediaPlaylist) {
                HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) playlist;
                if (!mediaPlaylist.hasEndTag && mediaPlaylist.startOffsetUs == C.TIME_UNSET) {
                    double offsetSeconds = mStartSegmentIndex * mediaPlaylist.targetDurationUs / 1e6;
                    String start = "#EXT-X-START:TIME-OFFSET=-" + offsetSeconds + "\n";
                    int afterHeader = text.indexOf('\n') + 1;
                    text = text.substring(0, afterHeader) + start + text.substring(afterHeader);
                    playlist = parser.parse(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                }
            }
            return playlist;
        };
    }

    /** The 16-byte IV of a hex EXT-X-KEY IV (or media sequence number) string. */
    private static byte[] ivBytes(String hex) {
        byte[] value = new BigInteger(hex.replaceFirst("(?i)^0x", ""), 16).toByteArray();
        byte[] iv = new byte[16];
        int length = Math.min(value.length, iv.length);
        System.arraycopy(value, value.length - length, iv, iv.length - length, length);
        return iv;
    }

    /** Reads segments under a PRM key through PRMAes128DataSource, everything else from upstream. */
    private final class PrmSegmentDataSource implements DataSource {
        private final DataSource mUpstream;
        private DataSource mOpened;

        PrmSegmentDataSource(DataSource upstream) {
            mUpstream = upstream;
            mOpened = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            mUpstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            Pair<Uri, byte[]> key = mPrmKeys.get(dataSpec.uri.toString());
            mOpened = mUpstream;
            if (key != null) {
                PRMDecryptorFactory.getDecryptor().openDescramblingSession(key.first.toString());
                mOpened = new PRMAes128DataSource(mUpstream, dataSpec, key.first, key.second);
            }
            return mOpened.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return mOpened.read(buffer, offset, length);
        }

        @Override
        public Uri getUri() {
            return mOpened.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return mOpened.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            mOpened.close();
        }
    }
}
