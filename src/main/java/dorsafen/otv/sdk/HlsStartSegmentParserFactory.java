package dorsafen.otv.sdk;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts HLS live playback a number of segments back from the end of the stream: a live media
 * playlist without its own EXT-X-START is read as if it had one that many target durations back.
 */
class HlsStartSegmentParserFactory implements HlsPlaylistParserFactory {
    private final HlsPlaylistParserFactory mParserFactory = new DefaultHlsPlaylistParserFactory();
    private final int mStartSegmentIndex;

    HlsStartSegmentParserFactory(int xStartSegmentIndex) {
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

    private ParsingLoadable.Parser<HlsPlaylist> startingBack(ParsingLoadable.Parser<HlsPlaylist> parser) {
        return (uri, inputStream) -> {
            String text = new String(Util.toByteArray(inputStream), StandardCharsets.UTF_8);
            HlsPlaylist playlist = parser.parse(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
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
}
