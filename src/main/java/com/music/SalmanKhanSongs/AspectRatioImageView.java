/*
 * Measures an ImageView so that it keeps its drawable's aspect ratio, resizing its width, its
 * height or both as a flag attribute selects. The constructor reads the flags, an optional
 * ancestor id and two ratios from styled attributes. onMeasure first caps the offered content size
 * by that ancestor's size times the ratios, then derives an exact size from the drawable's
 * intrinsic dimensions. Any case it cannot resolve falls through to normal ImageView measuring.
 */
package com.music.SalmanKhanSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean resizeVertically;
	private final boolean resizeHorizontally;
	private final int basisViewId; // id of view to use as size basis
	private final double widthRatio; // ratio compared to size basis, horizontal
	private final double heightRatio; // ratio compared to size basis, vertical
	
	public AspectRatioImageView(Context context, AttributeSet attriSet)
	{
		this(context, attriSet, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attriSet, int defStyle)
	{
		super(context, attriSet, defStyle);
		// Attributes are read by index: 0 is a bit mask (1 resizes vertically, 2 horizontally, 3
		// both), 1 the height ratio, 2 the basis view id and 3 the width ratio, with defaults -1
		// for the id and 1 for the ratios.
		TypedArray typArray = context.obtainStyledAttributes(attriSet, ViewStyles.StyleAttrs.AspectRatioImageView,
                                                        defStyle, 0);

        resizeVertically = (typArray.getInt(0, 0) & 1) == 1;
        resizeHorizontally = (typArray.getInt(0, 0) & 2) == 2;
        basisViewId = typArray.getResourceId(2, -1);
        widthRatio = typArray.getFloat(3, 1);
        heightRatio = typArray.getFloat(1, 1);
        typArray.recycle();
	}

	// resize horizontally based on scale and view height
	// resize vertically based on scale and view width
	@Override
	protected void onMeasure(int wMeasSpec, int hMeasSpec)
	{
		int wMeasMode = MeasureSpec.getMode(wMeasSpec);
		int hMeasMode = MeasureSpec.getMode(hMeasSpec);
		int wMeasSize = MeasureSpec.getSize(wMeasSpec);
		int hMeasSize = MeasureSpec.getSize(hMeasSpec);
		int wPadding = getPaddingLeft() + getPaddingRight();
		int hPadding = getPaddingTop() + getPaddingBottom();
		double h = MeasureSpec.getSize(wMeasSpec) - wPadding;
		double v = MeasureSpec.getSize(hMeasSpec) - hPadding;
		
		// Runs only when a basis id is set and a ratio differs from 1; the nearest ancestor with
		// that id is used, and the search stops there even when it has no layout params.
		if (basisViewId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			View v_parent = (View) getParent();
			
	        while (v_parent != null)
	        {
				if (v_parent.getId() == basisViewId)
				{
					ViewGroup.LayoutParams lp = v_parent.getLayoutParams();
					
					if (lp != null)
					{
						double parentH, parentV;
						
						// A fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are negative,
						// so the ancestor's last measured width is used instead.
						if (lp.width > 0)
						{
							parentH = lp.width;
						}
						else
						{
							parentH = v_parent.getMeasuredWidth();
						}
						
						parentH *= widthRatio;
						parentH -= wPadding;
						
						if (lp.height > 0)
						{
							parentV = lp.height;
						}
						else
						{
							parentV = v_parent.getMeasuredHeight();
						}
						
						parentV *= heightRatio;
						parentV -= hPadding;
						
						// The basis only caps the size: an ancestor 400 wide with ratio 0.5 and
						// padding 20 gives 180, which replaces h only if h is larger.
						if (parentH > 0 && h > parentH)
						{
							h = parentH;
						}
						
						if (parentV > 0 && v > parentV)
						{
							v = parentV;
						}
					}
					
					break;
				}
	        	
	        	v_parent = (View) v_parent.getParent();
	        }
		}
        
		Drawable drawa = getDrawable(); 
	    
		if (drawa != null)
		{
			if (resizeVertically && resizeHorizontally)
			{
				double drawaW = drawa.getIntrinsicWidth();
				double drawaH = drawa.getIntrinsicHeight();

				if (drawaW > 0 && drawaH > 0)
				{
					// The image is fitted inside both limits: with h 300, v 400 and a 100x200
					// drawable the factors are 3 and 2, so 2 wins and the view measures 200x400
					// plus padding; adding 0.5 before the cast rounds.
					double imageFactor = Math.min(Math.abs(h / drawaW), Math.abs(v / drawaH));
					int newW = (int) (drawaW * imageFactor + 0.5) + wPadding;
					int newH = (int) (drawaH * imageFactor + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(wMeasSpec, hMeasSpec);
					return;
				}
			}
			else if (resizeVertically)
			{
				double drawaW = drawa.getIntrinsicWidth();
				
				if (drawaW > 0)
				{
					double drawaH = drawa.getIntrinsicHeight();
					// Height follows width: h 300 and a 100x50 drawable give 150 plus padding, and
					// the width spec is passed on unchanged.
					int newH = (int) (h * drawaH / drawaW + 0.5) + hPadding;
					super.onMeasure(wMeasSpec, MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(wMeasSpec, hMeasSpec);
					return;
				}
			}
			else if (resizeHorizontally)
			{
				double drawaH = drawa.getIntrinsicHeight();
				
				if (drawaH > 0)
				{
					double drawaW = drawa.getIntrinsicWidth();
					// Width follows height in the same way, and the height spec is kept as given.
					int newW = (int) (v * drawaW / drawaH + 0.5) + wPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), hMeasSpec);
					return;
				}
				else
				{
					super.onMeasure(wMeasSpec, hMeasSpec);
					return;
				}
			}
		}
		
		super.onMeasure(wMeasSpec, hMeasSpec);
	}
}
