/*
 * Checks that the image view sizes itself to keep its drawable's shape, and that a named ancestor
 * caps that size by a ratio. view() builds the view from attributes: a scale mode, plus optionally
 * a height ratio together with the ancestor id. measure() gives the view a 200x100 drawable,
 * measures it with the given specs and returns the result as "width x height" text. Because the
 * drawable is 2:1, every expected size here is twice as wide as it is high.
 */
package com.cynelor.lagust12offline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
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

    /** A view of a 200x100 drawable, measured in the given specs; returns "width x height". */
    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AspectRatioImageView view(String scaleMode, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.scaleMode, scaleMode);
        // The height ratio is always paired with ancestorView "@id/root", and a null ratio adds
        // neither attribute, so the first test measures without any ancestor cap.
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.ancestorView, "@id/root");
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    }

    @Test
    public void sizesItselfByWidthByHeightOrBoth() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        // Width mode with exactly 300 wide gives a height of 300 / 2 = 150, which fits under the
        // at-most 300 height.
        assertEquals("300x150", measure(view("width", null), exactly300, atMost300));
        // Height mode with exactly 300 high gives a width of 300 × 2 = 600, and the test expects
        // the at-most 300 width spec not to trim it.
        assertEquals("600x300", measure(view("height", null), atMost300, exactly300));
        // With both modes and both specs at most 300, the 2:1 shape fits as 300 wide by 150 high.
        assertEquals("300x150", measure(view("width|height", null), atMost300, atMost300));
    }

    @Test
    public void ancestorCapsTheSizeByItsRatio() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id must match the "@id/root" reference in the attributes, or the view has no
        // ancestor to read.
        root.setId(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        AspectRatioImageView view = view("width|height", "0.25");
        root.addView(view);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        // Without the cap this would be 300x150; the expected 200x100 matches a height of 0.25 ×
        // the root's 400 = 100, with the width following the 2:1 drawable.
        assertEquals("200x100", measure(view, atMost300, atMost300));
    }
}
