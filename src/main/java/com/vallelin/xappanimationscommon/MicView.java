package com.vallelin.xappanimationscommon;

import android.content.Context;

/**
 * A threaded surface view whose subclasses react to volume level.
 */
public abstract class MicView extends ThreadedView
{
    public MicView(Context context)
    {
        super(context);
    }

    /**
     * The range is not enforced; LinWaves draws values above 100 as 100.
     */
    public abstract void setVolume(int volume);
}
