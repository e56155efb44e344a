/*
 * Collection of MediaFile children parsed from MediaFile tags, with filtering by MIME type.
 */
package vallelin.sdk.rest.models.daast;

import java.util.Collection;
import java.util.HashSet;

public class MediaFiles extends CollectionElement<MediaFile> {

    public static final String NAME = "MediaFiles";

    public MediaFiles() {
        super(NAME, MediaFile.NAME, MediaFile.class);
    }

    public MediaFiles(final Collection<MediaFile> files) {
        super(files, null, NAME, MediaFile.NAME, MediaFile.class);
    }

    /**
     * Returns a new MediaFiles built from a HashSet of matches. It is empty when nothing matches
     * or mimeType is null.
     */
    public MediaFiles getFilesOfType(final String mimeType) {
        final Collection<MediaFile> files = new HashSet<>(size());
        for (MediaFile file : this) {
            if (file.isType(mimeType)) {
                files.add(file);
            }
        }

        return new MediaFiles(files);
    }
}
