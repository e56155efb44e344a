package com.quavaren.media.companion;

import android.content.Intent;

/**
 * An application implementing this has MediaService bind, for as long as the service lives, the
 * MediaCompanionService subclass that the returned intent names.
 */
public interface MediaCompanionApplication {

    /**
     * MediaService binds the service this intent names, so it must name a MediaCompanionService
     * subclass.
     */
    Intent getMediaCompanionIntent();
}
