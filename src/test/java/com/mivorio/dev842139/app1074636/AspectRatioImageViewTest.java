/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic size under different
 * aspectFlags values. Every view also carries a widthRatio of 0.5 tied to the ratioParent id. Each
 * view is built from a Robolectric attribute set, measured with an exact width and an at-most
 * height, and then its measured size is asserted.
 */
package com.mivorio.dev842139.app1074636;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Only the flags and the drawable's size vary between tests, because the ratio attributes are
     * fixed here.
     */
    private AspectRatioImageView view(String flags, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioParent, "@+id/recycler")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // The width is EXACTLY the given value, while the height is AT_MOST, so the view may
        // choose a smaller height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsWidthByTheDrawablesRatio() {
        AspectRatioImageView view = view("matchWidth", 200, 100);
        view.setPadding(0, 5, 0, 5);
        // A 200×100 drawable at 300 px wide is 150 px tall, and the 5 px padding above and below
        // brings it to 160.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeightOrFitsInsideBoth() {
        AspectRatioImageView byHeight = view("matchHeight", 200, 100);
        // With matchHeight and a 50 px height, the 2:1 drawable gives a width of 100.
        measure(byHeight, 1000, 50);
        assertEquals(100, byHeight.getMeasuredWidth());

        AspectRatioImageView both = view("matchWidth|matchHeight", 100, 100);
        // With both flags, a square drawable inside 300×200 is limited by the shorter side, so
        // both sides become 200.
        measure(both, 300, 200);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void ratioParentCapsTheWidth() {
        AspectRatioImageView view = view("matchWidth", 100, 100);
        FrameLayout parent = new FrameLayout(activity);
        // This id matches the ratioParent attribute, so this FrameLayout is the ancestor the ratio
        // is read from.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        measure(view, 300, 1000);
        // Half of the parent's 400 px is below the 300 px the spec allows.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aRatioParentThatNoAncestorHasLeavesTheSpecLimits() {
        AspectRatioImageView view = view("matchWidth", 100, 100);
        // The plain activity's content has no view with that id, so nothing caps the width and the
        // square image takes the full 300 px.
        activity.setContentView(view);
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredHeight());
    }
}
