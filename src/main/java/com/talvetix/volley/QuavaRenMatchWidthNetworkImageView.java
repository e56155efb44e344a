/*
 * Sizes a CacheNetworkImageView to the available width, capped by the max width, with the height
 * taken from the drawable's aspect ratio. The height is clamped to the max height, and the width
 * is then reduced to keep the ratio. Unlike the rule for a missing drawable in
 * MatchWidthNetworkImageView, no drawable keeps the smaller of the height spec and the max height:
 * a height spec of 500 with max 200 gives 200, not 0.
 */
package com.talvetix.volley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quavaren.volley.CacheNetworkImageView;

@Deprecated
public class QuavaRenMatchWidthNetworkImageView extends CacheNetworkImageView {
	
	private Integer _maxHeight;
	private Integer _maxWidth;
	
	public QuavaRenMatchWidthNetworkImageView( Context pContext ) {
		super( pContext );
	}
	
	public QuavaRenMatchWidthNetworkImageView( Context pContext, AttributeSet pAttrs ) {
		super( pContext, pAttrs );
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
		// setMaxWidth and setMaxHeight must have run before measuring, because these unboxings
		// read both fields.
		int measuredWidth = Math.min( MeasureSpec.getSize( pidthMeasureSpec ), this._maxWidth.intValue() );
		int measuredHeight = Math.min( MeasureSpec.getSize( pHeightMeasureSpec ), this._maxHeight.intValue() );
		if ( drawable != null ) {
			int drawableWidth = drawable.getIntrinsicWidth();
			if ( drawableWidth == 0 ) {
				measuredHeight = 0;
			} else {
				float ratio = (float) drawable.getIntrinsicHeight() / (float) drawableWidth;
				measuredHeight = (int) ( measuredWidth * ratio );
				if ( measuredHeight > this._maxHeight.intValue() ) {
					measuredHeight = this._maxHeight.intValue();
					// Restores the aspect ratio after the clamp: with ratio 2 and max height 200,
					// the width becomes 100.
					measuredWidth = (int) ( measuredHeight / ratio );
				}
			}
		}
		setMeasuredDimension( measuredWidth, measuredHeight );
	}
}
