/*
 * Measures an AspectRatioImageView that shows a 200x100 drawable under several aspect modes and
 * measure specs, and checks the measured size. The measure helper adds the view to its parent
 * before measuring, so an ancestor named by ratioParent is in the view's parent chain when sizes
 * are worked out. There, widthRatio and heightRatio times that ancestor's size act as caps. Every
 * expected result keeps the drawable's 2:1 shape, with width twice the height.
 */
package com.miritix.dipdoundoun;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh view on every call, so each measurement sees only its own attributes and its
     * own parent chain.
     */
    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // Sets a 2:1 intrinsic size; all the expected numbers below are derived from it.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void sizesToTheDrawableWithinTheAncestorCap() {
        // Both sides scale; the ancestor (400x300) caps the width at half of it: 200x100, not 300x150.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0")
                .build();
        // With both sides at most 300 and no cap, the 2:1 shape would give 300x150. The width cap
        // is 400 x 0.5 = 200, so the result is 200x100. The height cap, 300 x 1.0 = 300, does not
        // bind.
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        AspectRatioImageView view = measure(attrs, parent, atMost300, atMost300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

    }

    @Test
    public void singleAxisModesKeepTheDrawableRatio() {
        // Only the width scales: wrap_content in a 320-wide parent fills it, and the height follows.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width").build();
        // Width is at most 320 and height is unspecified. The width fills 320, and the height
        // follows at 320 / 2 = 160.
        AspectRatioImageView view = measure(attrs, new FrameLayout(app), MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST), unspecified);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());

        // Half of a 300-wide ancestor caps the width.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.recycler);
        // The cap is 300 x 0.5 = 150, below the 300 allowed by the spec, so the size is 150 wide
        // by 150 / 2 = 75 high.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width")
                .addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        view = measure(attrs, parent, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), unspecified);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // Only the height scales: wrap_content 240 high fills it, and the width follows.
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "height").build();
        // The width spec is unspecified and does not limit anything, so filling the height of 240
        // gives a width of 2 x 240 = 480.
        view = measure(attrs, new FrameLayout(app), unspecified, MeasureSpec.makeMeasureSpec(240, MeasureSpec.AT_MOST));
        assertEquals(480, view.getMeasuredWidth());
        assertEquals(240, view.getMeasuredHeight());
    }
}
