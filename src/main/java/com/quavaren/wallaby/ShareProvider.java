/*
 * Declares sharing a Shareable, with or without an image file and custom handler, and getting the
 * store URL.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.util.ShareUtil;

public interface ShareProvider {
	void shareItem(Shareable shareable);
	void shareItem(Shareable shareable, String imageFilePath, ShareUtil.CustomShareHandler customShareHandler);

	String getStoreUrl();
}
