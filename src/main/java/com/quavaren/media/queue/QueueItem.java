/*
 * Defines queue entries by four string getters, with equality and hashing fixed to the media link
 * alone, and made final so subclasses cannot change them.
 */
package com.quavaren.media.queue;

/**
 * Items for the PlayQueue to manage.
 */
public abstract class QueueItem {
    public abstract String getName();
    public abstract String getMediaLink();
    public abstract String getImageLink();
    public abstract String getFileUri();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueueItem)) return false;

        QueueItem that = (QueueItem)o;

        // Equal when both media links are equal or both null, whatever the other fields hold.
        return !(getMediaLink() != null ? !getMediaLink().equals(that.getMediaLink()) : that.getMediaLink() != null);

    }

    @Override
    public final int hashCode() {
        return getMediaLink() != null ? getMediaLink().hashCode() : 0;
    }
}
