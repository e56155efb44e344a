/*
 * Abstract base for Android services that run beside MediaService: subclasses receive a callback
 * when bound to a MediaService and another when it is destroyed, and the nested binder hands
 * in-process callers the companion service object itself.
 */
package com.quavaren.media.companion;

import android.app.Service;
import android.os.Binder;

import com.quavaren.media.MediaService;

public abstract class MediaCompanionService extends Service {

    public abstract void onBoundToMediaService(MediaService mediaService);
    public abstract void onMediaServiceDestroyed(MediaService mediaService);

    private final MediaCompanionBinder _mediaCompanionBinder = new MediaCompanionBinder();

	/**
	 * getCompanionService returns the enclosing instance, giving a local caller holding this
	 * binder a direct reference to the service.
	 */
	public class MediaCompanionBinder extends Binder {
		public MediaCompanionService getCompanionService() {
			return MediaCompanionService.this;
		}
	}
}
