/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally within a fraction of a
 * chosen ancestor's size. The constructor reads the styled attributes once into final fields, and
 * onMeasure uses them on every pass. onMeasure first takes the largest content width and height
 * from the measure specs minus padding. It then shrinks them to the ancestor limit when one is
 * set. Last, it derives a size from the drawable's intrinsic dimensions and forces it with EXACTLY
 * specs, or falls back to normal ImageView measuring when no rule applies.
 */
package com.miritix.dipdoundoun;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean scaleWidth;
    private final boolean scaleHeight;
    /**
     * -1 means no ancestor was chosen, which turns the ancestor limit off in onMeasure.
     */
    private final int ratioParentId;
    /**
     * Both ratios default to 1.0, and the ancestor limit runs only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The array must be recycled once the last attribute is read, which is done right after
        // the ratios.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit mask: bit 1 lets the width follow the drawable and bit 2 the
        // height, so a value of 3 scales both.
        scaleWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
        scaleHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
        ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        
        // Width and height maximums
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // Limit the maximums to a fraction of the size of the chosen ancestor
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up the parent chain and stops at the first View with a matching id; if it
            // reaches a parent that is not a View without a match, the maximums stay as they are.
            while (parent instanceof View) {
                View v = (View) parent;
                if (v.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double w;
                        double h;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. For example, a 1000 px ancestor with widthRatio 0.5 and 20 px
                        // of padding gives w = 480.
                        if (lp.width > 0) {
                            w = lp.width;
                        } else {
                            w = v.getMeasuredWidth();
                        }
                        w *= widthRatio;
                        w -= paddingW;
                        if (lp.height > 0) {
                            h = lp.height;
                        } else {
                            h = v.getMeasuredHeight();
                        }
                        h *= heightRatio;
                        h -= paddingH;
                        // The limit only narrows the maximum, and a non-positive result, as from
                        // an ancestor not yet measured, is ignored.
                        if (w > 0.0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        if (h > 0.0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    break;
                }
                parent = v.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (scaleWidth && scaleHeight) {
                // Both width and height are scaling
                int dw = d.getIntrinsicWidth();
                int dh = d.getIntrinsicHeight();
                double w;
                double h;
                
                // Drawables with no intrinsic size report non-positive values, so they skip to the
                // default measuring at the end.
                if (dw > 0 && dh > 0) {
                    // The smaller scale makes the image fit both limits: a 400x300 space with a
                    // 200x100 drawable gives scales 2 and 3, so 2 wins and the content is 400x200.
                    double scale = Math.min(Math.abs((maxWidth) / dw), Math.abs((maxHeight) / dh));
                    w = dw * scale;
                    h = dh * scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the spec covers the whole view.
                    super.onMeasure(
                            // Width
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingW, MeasureSpec.EXACTLY),
                            // Height
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingH, MeasureSpec.EXACTLY));                    
                    return;
                }
            } else if (scaleWidth) {
                // Only width is scaling
                int dw = d.getIntrinsicWidth();
                double w;
                double h;
                
                // The width fills maxWidth and the height follows the drawable's ratio without
                // being capped by maxHeight: maxWidth 300 with a 100x50 drawable gives h = 150.
                if (dw > 0) {
                    w = maxWidth;
                    h = w * d.getIntrinsicHeight() / dw;
                    super.onMeasure(
                            // Width
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingW, MeasureSpec.EXACTLY),
                            // Height
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingH, MeasureSpec.EXACTLY));                    
                    return;
                }
            } else if (scaleHeight) {
                // Only height is scaling
                int dh = d.getIntrinsicHeight();
                double w;
                double h;
                
                if (dh > 0) {
                    // The mirror of the width-only case: the height fills maxHeight and the width
                    // follows the ratio without a cap.
                    h = maxHeight;
                    w = h * d.getIntrinsicWidth() / dh;
                    super.onMeasure(
                            // Width
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingW, MeasureSpec.EXACTLY),
                            // Height
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingH, MeasureSpec.EXACTLY));
                    return;
                }
            }
        }
        // Reached when there is no drawable, no aspectMode bit is set, or the needed intrinsic
        // size is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
