package com.vallelin.xappanimationscommon;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A threaded surface view whose subclasses react to volume level.
 */
public abstract class MicView extends ThreadedView
{
    public MicView(Context context)
    {
        this(context, null);
    }

    public MicView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The range is not enforced; LinWaves draws values above 100 as 100.
     */
    public abstract void setVolume(int volume);
}
