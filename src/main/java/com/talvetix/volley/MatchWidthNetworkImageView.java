/*
 * Measures a Volley NetworkImageView to fill the available width, capped by the max width, and
 * derives the height from the drawable's aspect ratio. If that height passes the max height, the
 * height is clamped and the width shrunk to keep the ratio. For example, with a width spec of 400,
 * max width 300 and max height 200, a 100x50 drawable gives 300x150, and a 100x100 drawable gives
 * 300, which is over 200, so the result is 200x200.
 */
package com.talvetix.volley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

@Deprecated
public class MatchWidthNetworkImageView 
	extends NetworkImageView
{
	
	private Integer _maxHeight;
	private Integer _maxWidth;
	
	/**
	 * Passes a null context to the superclass constructor.
	 */
	protected MatchWidthNetworkImageView() {
		super( null );
	}
	
	public MatchWidthNetworkImageView( Context pContext ) {
		super( pContext );
	}
	
	public MatchWidthNetworkImageView( Context pContext, AttributeSet pAttrs ) {
		super( pContext, pAttrs );
	}
	
	public MatchWidthNetworkImageView( Context pContext, AttributeSet pAttrs, int pDefStyle ) {
		super( pContext, pAttrs, pDefStyle );
	}
	
	@Override
	public void setMaxHeight( int pMaxHeight ) {
		super.setMaxHeight( pMaxHeight );
		this._maxHeight = Integer.valueOf( pMaxHeight );
	}
	
	@Override
	public void setMaxWidth( int pMaxWidth ) {
		super.setMaxWidth( pMaxWidth );
		this._maxWidth = Integer.valueOf( pMaxWidth );
	}

	@Override
	protected void onMeasure( int pidthMeasureSpec, int pHeightMeasureSpec ) {
		Drawable drawable = getDrawable();
		// Both max fields are read unguarded here, so setMaxWidth and setMaxHeight must both have
		// been called before the first measure.
		int measuredWidth = Math.min( MeasureSpec.getSize( pidthMeasureSpec ), this._maxWidth.intValue() );
		int measuredHeight = Math.min( MeasureSpec.getSize( pHeightMeasureSpec ), this._maxHeight.intValue() );
		if ( drawable != null ) {
			int drawableWidth = drawable.getIntrinsicWidth();
			// A zero intrinsic width would make the ratio divide by zero, so such a drawable is
			// given zero height instead.
			if ( drawableWidth == 0 ) {
				measuredHeight = 0;
			} else {
				float ratio = (float) drawable.getIntrinsicHeight() / (float) drawableWidth;
				measuredHeight = (int) ( measuredWidth * ratio );
				if ( measuredHeight > this._maxHeight.intValue() ) {
					measuredHeight = this._maxHeight.intValue();
					measuredWidth = (int) ( measuredHeight / ratio );
				}
			}
		} else {
			// Without a drawable the view collapses to zero height
			measuredHeight = 0;
		}
		setMeasuredDimension( measuredWidth, measuredHeight );
	}
}
