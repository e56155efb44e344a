package com.quavaren.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Controller for circular progress indicator. Supports setting a tag and a click listener.
 */
public class ProgressRingController implements View.OnClickListener {
    /**
     * The locale is captured once when the class loads, so later locale changes do not affect the
     * label format.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
	
	private final View _container;
    private final ProgressBar _progressBar;
    private final TextView _label;
    private final boolean _showPercentage;
    private Object _tag;
    private OnClickListener _onClickListener;
    
    public interface OnClickListener {
        public void onClick(ProgressRingController controller);
    }
    
    /**
     * Create a new progress ring controller.
     * 
     * @param container The container for the progress ring.
     * @param progressBarResId Resource ID of the {@link ProgressBar} which displays the
     * progress.
     * @param labelResId Resource ID of the {@link TextView} which displays the progress
     * value or percentage.
     * @param showPercentage Show percentage, rather than value, in label.
     */
    public ProgressRingController(View container, int progressBarResId, int labelResId, boolean showPercentage) {
        this(container, (ProgressBar) container.findViewById(progressBarResId), (TextView) container.findViewById(labelResId), showPercentage);
    }
    
    /**
     * Create a new progress ring controller.
     * 
     * @param container The container for the progress ring.
     * @param progressBar The {@link ProgressBar} which displays the progress.
     * @param label The {@link TextView} which displays the progress value or percentage.
     * @param showPercentage Show percentage, rather than value, in label.
     */
    public ProgressRingController(View container, ProgressBar progressBar, TextView label, boolean showPercentage) {
    	_container = container;
    	_container.setOnClickListener(this);
    	_progressBar = progressBar;
    	_label = label;
    	_showPercentage = showPercentage;
    	// Passing -1 makes the label show the bar's current progress.
    	updateLabel(-1);
    }
    
    /**
     * Set the tag for this progress ring controller.
     * 
     * @param tag The tag object.
     */
    public void setTag(Object tag) {
        _tag = tag;
    }
    
    /**
     * Get the tag for this progress ring controller. 
     * @return The tag set by {@link #setTag(Object)}.
     */
    public Object getTag() {
        return _tag;
    }

    /**
     * Set the listener to be triggered when the progress ring is clicked.
     *
     * @param onClickListener The {@link OnClickListener} to set.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        _onClickListener = onClickListener;
    }

    /**
     * Set label color.
     *
     * @param foreground New color (int).
     */
    public void setTextColor(int foreground) {
        _label.setTextColor(foreground);
    }

    /**
     * Sets progress foreground and background color.
     *
     * @param foreground New color (int).
     * @param background Background color (int).
     */
	public void setProgressColors(int foreground, int background) {
		Drawable progressDrawable = _progressBar.getProgressDrawable();
		// In a layered drawable, only the background and progress layers are tinted; any other
		// drawable is tinted whole with the foreground color.
		if (progressDrawable instanceof LayerDrawable) {
			LayerDrawable ld = (LayerDrawable) progressDrawable;
			Drawable d = ld.findDrawableByLayerId(android.R.id.background);
	        if (d != null) {
	            d.setColorFilter(background, PorterDuff.Mode.MULTIPLY); 
	        }
	        d = ld.findDrawableByLayerId(android.R.id.progress);
	        if (d != null) {
	            d.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
	        }
		} else {
			progressDrawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
		}
	}
	
	/**
	 * Set the maximum progress to display.
	 * 
	 * @param max The maximum progress.
	 */
	public void setMax(int max) {
		_progressBar.setMax(max);
	}
	
	/**
	 * Set the progress, in units of the maximum progress.
	 * 
	 * @param progress The progress (numerator in #/max).
	 */
	public void setProgress(int progress) {
		_progressBar.setProgress(progress);
		updateLabel(progress);
	}
	
	/**
	 * Display the progress ring.
	 */
	public void show() {
		_container.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide the progress ring.
	 */
	public void hide() {
		// INVISIBLE keeps the ring's layout space, unlike GONE.
		_container.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View view) {
	    if (_onClickListener != null) {
	        _onClickListener.onClick(this);
	    }
	}
	
	private void updateLabel(int progress) {
		// A negative value means read the progress back from the bar.
		if (progress < 0) progress = _progressBar.getProgress();
		
		if (_showPercentage) {
		    // If max is 0, the float division gives NaN or infinity rather than throwing. For
		    // example, 30 of 120 gives 25%.
		    final float percent = ((float) progress / (float) _progressBar.getMax())*100f;
		    _label.setText(String.format(DEFAULT_LOCALE, "%1.0f%%", percent));
		} else {
		    _label.setText(String.valueOf(progress));
		}
	}
}
