/*
 * Holds four strings given at construction and returns them unchanged from the QueueItem getters;
 * because equality comes from the base class, two instances with the same media link are equal.
 */
package com.quavaren.media.queue;

public class SimpleQueueItem extends QueueItem {
    private final String mediaLink;
    private final String fileUri;
    private final String name;
    private final String imageLink;

    public SimpleQueueItem(String mediaLink, String name, String imageLink) {
        // Leaves the file URI null.
        this(mediaLink, null, name, imageLink);
    }

    /**
     * The file URI is the second argument here, between media link and name, not in getter order.
     */
    public SimpleQueueItem(String mediaLink, String fileUri, String name, String imageLink) {
        this.mediaLink = mediaLink;
        this.fileUri = fileUri;
        this.name = name;
        this.imageLink = imageLink;
    }

    @Override
    public String getMediaLink() {
        return mediaLink;
    }

    @Override
    public String getFileUri() {
        return fileUri;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImageLink() {
        return imageLink;
    }
}
