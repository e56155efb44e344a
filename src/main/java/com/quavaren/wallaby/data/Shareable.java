/*
 * Contract for content that can be shared: texts, link, browsability.
 */
package com.quavaren.wallaby.data;

public interface Shareable {
    String getSubject();
    String getShortMessage();
    String getFullMessage();
    String getLink();
    boolean isBrowsable();
}
