/*
 * Sizes an ImageView from its drawable's aspect ratio, within limits that a chosen ancestor view
 * can shrink further. The constructor reads the ancestor id, the two ratios and the scale mode
 * from XML attributes once. onMeasure takes the incoming spec sizes minus padding as the maximum
 * content size. It then may cap them at a fraction of the ancestor's size, and replaces one or
 * both specs with EXACTLY sizes taken from the drawable's intrinsic dimensions before handing off
 * to ImageView. With no drawable, no scale bit or no positive intrinsic size, the original specs
 * pass through unchanged.
 */
package com.cynelor.lagust12offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Id of the ancestor whose size caps this view; the cap is applied only while this isn't
	 * View.NO_ID and at least one ratio differs from 1.
	 */
	private final int parentViewId;
    /**
     * Fraction of the ancestor's width used as the cap on content width, before horizontal padding
     * is subtracted.
     */
    private final double widthRatio;
    /**
     * Fraction of the ancestor's height used as the cap on content height, before vertical padding
     * is subtracted.
     */
    private final double heightRatio;    
	private final boolean scaleByWidth;
    private final boolean scaleByHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Ratios default to 1 and the id to View.NO_ID, which turns the ancestor cap off.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);                
        // scaleMode is read as bit flags: 1 fits the height to the width, 2 fits the width to the
        // height, 3 sets both and fits the drawable inside both limits, and 0 leaves measuring to
        // ImageView.
        scaleByWidth = (a.getInt(R.styleable.AspectRatioImageView_scaleMode, 0) & 1) == 1;
        scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_scaleMode, 0) & 2) == 2;
        a.recycle();        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
        
        // start from the sizes handed to us, minus padding
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
         
        // check if we should constrain the height and width based on some other UI element
        if (parentViewId!=View.NO_ID) {
        	// only when one of the ratios differs from 1
        	if (widthRatio!=1.0f || heightRatio!=1.0f) {	            
	            // find the parent view by walking up the view tree looking for the id
	            ViewParent parent = this.getParent();
	            View parentView = null;
	            boolean foundParent = false;	            
	            // Moves one parent outward per pass until a View carries parentViewId. With no
	            // match it stops at the first parent that isn't a View, which covers null for a
	            // detached view and the non-View root above the hierarchy.
	            while (parentView==null) {
	            	if (!(parent instanceof View)) break;
	            	parentView = (View)parent;	            	
	            	if (parentView.getId()==parentViewId){
	            		foundParent = true;
	            		break;
	            	}
	            		
	            	parentView = null;
	            	parent = parent.getParent();
	            }
	            if (foundParent) {
	        
	            	// If the ancestor has no layout params, no cap is applied.
	            	ViewGroup.LayoutParams params = parentView.getLayoutParams();
	            	// found it. use the parent's layout size if defined, else its measured size
                	if (params != null) {	                        
                        // constrain to the width of the parent 
                        int availableWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();                                                
                        // A fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are negative,
                        // so they fall back to the ancestor's current measured width, which may
                        // come from an earlier pass. Example: width 600, widthRatio 0.5 and
                        // horizontal padding 20 give 280, which replaces maxWidth only if maxWidth
                        // is larger; a zero or negative result is ignored.
                        double parentMaxWidth = (availableWidth * this.widthRatio) - paddingHorizontal;
                        if (parentMaxWidth > 0.0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        
	                	// Same rule for height, using heightRatio and vertical padding.
	                	int availableHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();                    	                    
	                    double parentMaxHeight = (availableHeight * this.heightRatio) - paddingVertical;
	                    if (parentMaxHeight > 0.0 && maxHeight > parentMaxHeight) {
	                        maxHeight = parentMaxHeight;
	                    }
	                }
	            }      		               		            	
	        }   
        }
        
        final Drawable d = getDrawable();

        if (d != null) {   
        	
        	// With both bits set, the drawable is scaled uniformly to fit inside maxWidth by
        	// maxHeight, and both specs become EXACTLY.
        	if (this.scaleByWidth && this.scaleByHeight) {
            	        	                     
                final double drawableWidth = d.getIntrinsicWidth();
                final double drawableHeight = d.getIntrinsicHeight();
                // A Drawable reports -1 when it has no intrinsic size, so such drawables fall
                // through to the unchanged specs.
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    final double currentWidthRatio = Math.abs ( maxWidth  / drawableWidth  );
                	final double currentHeightRatio = Math.abs( maxHeight / drawableHeight ); 
                	            	
                    // The smaller ratio decides. Example: maxWidth 300, maxHeight 400 and a
                    // 100x200 drawable give ratios 3 and 2, so s is 2 and the content is 200x400;
                    // padding is then added back, and adding 0.5 before the cast rounds to the
                    // nearest pixel.
                    double s = Math.min(currentWidthRatio, currentHeightRatio);
                    int newWidth = (int)( (drawableWidth * s) + 0.5 ) + paddingHorizontal;
                    int newHeight = (int)( (drawableHeight * s) + 0.5 ) + paddingVertical;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
            		
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                          	
            } else if (this.scaleByWidth) {
            	final double drawableWidth = d.getIntrinsicWidth();                    
                    if (drawableWidth > 0) {
                        // Only the height spec is replaced; the width spec passes through as
                        // given. Example: maxWidth 300 and a 200x100 drawable give 150 plus
                        // vertical padding.
                        int newHeight = (int)( 0.5 + maxWidth * d.getIntrinsicHeight() / drawableWidth ) + paddingVertical;
                        
                       
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                        
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }      
                	
            	
            } else if (this.scaleByHeight) {
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirrors the width case: maxHeight 400 and a 200x100 drawable give a width of
                    // 800 plus horizontal padding, and the height spec is left as given.
                    int newWidth = (int)( 0.5 + maxHeight * d.getIntrinsicWidth() / drawableHeight ) + paddingHorizontal;                   
                                                            
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }  else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
