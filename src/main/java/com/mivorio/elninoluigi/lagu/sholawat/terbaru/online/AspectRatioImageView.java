/*
 * Measures an ImageView so that its size follows the drawable's intrinsic aspect ratio. The
 * constructor reads the styled attributes once into final fields. onMeasure then takes the content
 * limits from the incoming specs minus padding, may shrink them to a fraction of an ancestor found
 * by id, and picks a sizing branch from the aspectMode bits. Every path ends in one
 * super.onMeasure call. The unchanged specs are passed through when there is no drawable, no mode
 * bit is set, or a needed intrinsic dimension is not positive.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the image to its drawable's aspect ratio. aspectMode is a bit mask: 0x01 scales from
 * width, 0x02 from height, both fit within both limits.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * True when bit 0x01 of aspectMode is set. On its own it keeps the width limit and derives the
     * height from it.
     */
    private final boolean useWidthRatio;
    /**
     * True when bit 0x02 is set. On its own it keeps the height limit and derives the width.
     * Together with useWidthRatio it selects the fit-within-both branch.
     */
    private final boolean useHeightRatio;

    /**
     * Id of an ancestor whose size caps this view. It is View.NO_ID when the attribute is absent,
     * and then no ancestor walk happens.
     */
    private final int ratioTargetId;
    /**
     * Fractions of the ancestor's width and height used as caps. Both default to 1.0, and when
     * both are exactly 1.0 the ancestor walk is skipped even if ratioTargetId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled before the constructor returns, and it is not touched
        // after that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode defaults to 0, so a view without the attribute has neither flag set and
        // measures normally.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;

        ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Only the sizes of the specs are used here, not their modes, so an UNSPECIFIED spec
        // contributes its size as if it were a limit.
        double maxWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
        double maxHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

        // Check for and use ratio target if necessary
        if (ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk ends at the window root, whose parent is not a View.
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View target = (View) parent;
                if (target.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams targetLayoutParams = target.getLayoutParams();
                    if (targetLayoutParams != null) {
                        // A fixed layout size (greater than 0) is used as is. Otherwise the
                        // ancestor's measured size is used, since MATCH_PARENT and WRAP_CONTENT
                        // are negative. Example: measured width 1000, widthRatio 0.5 and padding
                        // 20 give a cap of 480.
                        double targetWidth = (targetLayoutParams.width > 0 ? targetLayoutParams.width : target.getMeasuredWidth()) * widthRatio - (double) paddingWidth;
                        double targetHeight = (targetLayoutParams.height > 0 ? targetLayoutParams.height : target.getMeasuredHeight()) * heightRatio - (double) paddingHeight;

                        // A cap can only lower a limit. A non-positive cap is ignored, for example
                        // one from an ancestor whose measured size is still zero.
                        if (targetWidth > 0 && maxWidth > targetWidth) {
                            maxWidth = targetWidth;
                        }

                        if (targetHeight > 0 && maxHeight > targetHeight) {
                            maxHeight = targetHeight;
                        }
                    }

                    // The walk stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                else {
                    parent = target.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();

        // Check if drawable available
        if (drawable != null) {
            // Check if we're using dual ratios
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthRatio = maxWidth / intrinsicWidth;
                    double heightRatio = maxHeight / intrinsicHeight;
                    // Fit-within-both takes the smaller scale. Example: a 400x200 drawable with
                    // 300x300 limits gives scales 0.75 and 1.5. Using 0.75 yields 300x150 content
                    // plus padding, both set as EXACTLY.
                    double actualRatio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));

                    // Use decided ratio
                    int measuredWidth = (int) (0.5 + (intrinsicWidth * actualRatio)) + paddingWidth;
                    int measuredHeight = (int) (0.5 + (intrinsicHeight * actualRatio)) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Use desired width, but adjust height to maintain aspect ratio
                    int measuredHeight = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + paddingHeight;
                    // The width takes the limit that the height was worked out from.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + paddingWidth, MeasureSpec.getMode(widthMeasureSpec)),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio) {
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Use desired height, but adjust width to maintain aspect ratio
                    int measuredWidth = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) maxHeight + paddingHeight, MeasureSpec.getMode(heightMeasureSpec)));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // Do standard measurement if not using aspect ratio at all
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // Do standard measurement if no drawable available
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
