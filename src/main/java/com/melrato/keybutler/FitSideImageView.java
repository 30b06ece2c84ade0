/*
 * Sizes an image view to its drawable's aspect ratio: when one measure spec is exact, the other
 * dimension is computed from the drawable's intrinsic size. Both results are then passed to
 * ImageView as exact specs; without a drawable, normal measuring applies.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FitSideImageView extends ImageView 
{
	public FitSideImageView(Context context) 
	{
		super(context);		
	}
	
	public FitSideImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);		
	}
		
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{	
		Drawable tmpDrawable = getDrawable();	
		
		if(tmpDrawable != null)
		{
			int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);		
					
			int imgWidth = tmpDrawable.getIntrinsicWidth();
			int imgHeight = tmpDrawable.getIntrinsicHeight();
					
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			// Width wins when both are exact; e.g. exact width 400 with a 200x100 drawable gives
			// height 400*100/200 = 200.
			if(widthSpecMode==View.MeasureSpec.EXACTLY)
			{		
				height = (imgHeight*width)/imgWidth;
			}
			else if(heightSpecMode==View.MeasureSpec.EXACTLY)
			{			
				width = (imgWidth*height)/imgHeight;
			}
	    	// If neither spec is exact, the given sizes are still forced through as exact.
	    	super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		} 
		else
		{	
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		}
	}
}
