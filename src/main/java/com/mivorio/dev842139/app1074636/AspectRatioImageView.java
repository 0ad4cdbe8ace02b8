/*
 * An ImageView that can cap its content size by a fraction of a chosen ancestor's size and then
 * size itself to its drawable's intrinsic aspect ratio. The constructor reads a flag mask, the
 * ancestor id and two ratios from XML attributes once. onMeasure first narrows the width and
 * height limits taken from the measure specs, then picks a sizing mode from the flags and passes
 * exact specs to ImageView.onMeasure. With no drawable, no flag set, or a non-positive intrinsic
 * size, it measures with the specs it was given.
 */
package com.mivorio.dev842139.app1074636;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidthFlag;
    private final boolean matchHeightFlag;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x01 of aspectFlags sets matchWidthFlag and bit 0x02 sets matchHeightFlag; an absent
        // attribute reads as 0, clearing both, and a value of 3 sets both.
        matchWidthFlag = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x01) == 1);
        matchHeightFlag = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x02) == 2);
        // NO_ID means no ratio parent. A ratio parent is only used when at least one ratio differs
        // from 1.
        ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        // Read as float and widened to double; a ratio of 0.5 limits the content to half the
        // ancestor's size, minus this view's padding.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // recycle releases the TypedArray, so it must come after every read from it.
        ta.recycle();
    }

    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Final sizes in pixels, padding included, that are handed to super.onMeasure as EXACTLY
        // specs.
        int MAX_WIDTH = 0;
        int MAX_HEIGH = 0;

        int horizontalBorders = getPaddingLeft() + getPaddingRight();
        int verticalBorders = getPaddingTop() + getPaddingBottom();

        Drawable d;

        // Content-box limits are the spec size minus padding; the size is taken whatever the spec
        // mode is, so an UNSPECIFIED spec still supplies its number as a limit.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalBorders;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalBorders;

        double actualWidth;
        double actualHeight;

        // Size based on a parent view, if one is set
        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the ancestors and stops at the first one with a matching id. If none
            // matches, the walk ends at the root, whose parent is no view, and the limits stay as
            // given by the measure specs.
            View p = getParent() instanceof View ? (View)getParent() : null;
            while (p != null) {
                if (p.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        // Width ratio
                        if (lp.width > 0) { // MATCH_PARENT and WRAP_CONTENT are negative.
                            // A fixed layout size is used in preference to the measured size; e.g.
                            // lp.width 400, widthRatio 0.5 and 20 px of padding give 400 * 0.5 -
                            // 20 = 180.
                            actualWidth = (lp.width * widthRatio - horizontalBorders);
                        }
                        else {
                            // For MATCH_PARENT or WRAP_CONTENT the ancestor's last measured width
                            // is used; if that is still 0 the result is not positive and the check
                            // below discards it.
                            actualWidth = (p.getMeasuredWidth() * widthRatio - horizontalBorders);
                        }
                        // The ancestor can only narrow the limit, never widen it, and a
                        // non-positive result is ignored.
                        if (actualWidth > 0 && maxWidth > actualWidth) {
                            maxWidth = actualWidth;
                        }

                        // Height
                        if (lp.height > 0) { // MATCH_PARENT and WRAP_CONTENT are negative.
                            actualHeight = (lp.height * heightRatio - verticalBorders);
                        }
                        else {
                            actualHeight = (p.getMeasuredHeight() * heightRatio - verticalBorders);
                        }
                        if (actualHeight > 0 && maxHeight > actualHeight) {
                            maxHeight = actualHeight;
                        }

                    }
                    // The walk stops at the first ancestor with the id even when that ancestor has
                    // no layout params.
                    break;
                }
                p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }

        d = getDrawable();

        // Match both
        if (d != null) {
            if (matchWidthFlag && matchHeightFlag) {
                actualWidth = d.getIntrinsicWidth();
                actualHeight = d.getIntrinsicHeight();

                if (actualWidth > 0 && actualHeight > 0) {
                    // The factor fits the drawable inside both limits: limits 300x300 and a
                    // 600x400 drawable give min(0.5, 0.75) = 0.5, so the content is 300x200.
                    double multiplier = Math.min(Math.abs(maxWidth / actualWidth), Math.abs(maxHeight / actualHeight));
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel;
                    // padding is added back because the limits excluded it.
                    MAX_WIDTH = (int) (actualWidth * multiplier + 0.5);
                    MAX_WIDTH += horizontalBorders;

                    MAX_HEIGH = (int) (actualHeight * multiplier + 0.5);
                    MAX_HEIGH += verticalBorders;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(MAX_WIDTH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(MAX_HEIGH, MeasureSpec.EXACTLY));
                }
                else {
                    // A drawable with no intrinsic size reports -1 here, so the original specs are
                    // kept.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            // Height based on width
            else if (matchWidthFlag) {
                actualWidth = d.getIntrinsicWidth();
                if (actualWidth > 0) {
                    actualHeight = d.getIntrinsicHeight();
                    // Height follows the width limit, e.g. a limit of 300 and a 600x400 drawable
                    // give 300 * 400 / 600 = 200 plus vertical padding; the width spec passes
                    // through unchanged, so an ancestor-narrowed width affects only the height.
                    MAX_HEIGH = (int) (maxWidth * actualHeight / actualWidth + 0.5);
                    MAX_HEIGH += verticalBorders;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MAX_HEIGH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            // Width based on height
            else if (matchHeightFlag) {
                actualHeight = d.getIntrinsicHeight();
                if (actualHeight > 0) {
                    actualWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: a height limit of 200 and a 600x400 drawable give
                    // 200 * 600 / 400 = 300 plus horizontal padding.
                    MAX_WIDTH = (int) (maxHeight * actualWidth / actualHeight + 0.5);
                    MAX_WIDTH += horizontalBorders;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(MAX_WIDTH, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
