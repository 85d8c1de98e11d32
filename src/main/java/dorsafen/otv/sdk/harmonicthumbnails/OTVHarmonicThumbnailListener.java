package dorsafen.otv.sdk.harmonicthumbnails;

import java.util.List;

/**
 * Receives the progress of OTVHarmonicThumbnailController.
 */
public interface OTVHarmonicThumbnailListener {
    void preparing();

    void prepared(OTVHarmonicThumbnailView view);

    /**
     * New thumbnails from a parse, or null when the controller stops.
     */
    void thumbnailUpdate(List<HarmonicThumbnail> thumbnails);

    /**
     * error is one of the OTVHarmonicThumbnailController.HARMONIC_ERROR_* codes.
     */
    void error(int error);

    void noThumbnails();
}
