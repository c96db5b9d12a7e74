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

    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        GradientDrawable drawable = new GradientDrawable();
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
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        AspectRatioImageView view = measure(attrs, parent, atMost300, atMost300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // Only the width scales: the height follows the drawable's ratio, 400 wide gives 200 high.
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width").build();
        view = measure(attrs, new FrameLayout(app), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
