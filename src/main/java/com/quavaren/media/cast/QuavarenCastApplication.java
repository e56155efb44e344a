/*
 * An empty interface with no members, so implementing it adds no behaviour.
 */
package com.quavaren.media.cast;

public interface QuavarenCastApplication {

}
