/*
 * Sizes an ImageView to keep its drawable's proportions, scaling by width, height or both, as
 * chosen by flags in its styled attributes. The constructor reads the flags, two ratios and an
 * optional ancestor id once. onMeasure first caps the available content width and height at that
 * ancestor's size times the ratios. It then passes exact specs built from the drawable's intrinsic
 * size to the ImageView measurement.
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Stays -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 holds flags: 1 = scale by width, 2 = scale by height.
        useWidthRatio = ((a.getInt(0, 0) & 1) == 1);
        useHeightRatio = ((a.getInt(0, 0) & 2) == 2);
        parentViewId = a.getResourceId(2, -1);
        // Both ratios default to 1.0, and while both stay 1.0 the ancestor is ignored even when an
        // id is set.
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // Bounds are content sizes: padding is taken off here and added back when the exact specs
        // are built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            /*
             * Get the size of the reference view to which we have to conform.
             */
            for (android.view.ViewParent viewParent = this.getParent(); viewParent instanceof android.view.View; viewParent = viewParent.getParent()) {
                if (((android.view.View)viewParent).getId() == parentViewId) {
                    /*
                     * Get the dimensions for our view's reference.
                     */
                    ViewGroup.LayoutParams lp = ((android.view.View)viewParent).getLayoutParams();
                    if (lp != null) {
                        // A fixed positive layout width is preferred; MATCH_PARENT, WRAP_CONTENT
                        // or 0 fall back to the ancestor's last measured width, which is 0 before
                        // it has been measured.
                        double refWidth = ((lp.width > 0) ? lp.width : (((android.view.View)viewParent).getMeasuredWidth()));

                        double maxWidthRef = (refWidth * widthRatio) - paddingWidth;

                        double maxHeightRef = ((lp.height > 0) ?
                                (lp.height * heightRatio) - paddingHeight :
                                ((((android.view.View)viewParent).getMeasuredHeight()) * heightRatio) - paddingHeight);

                        // The reference only lowers a bound and never raises it, and a
                        // non-positive reference is ignored. Example: spec 500, padding 20,
                        // ancestor width 400 at ratio 0.5 gives maxWidthRef 180, so maxWidth drops
                        // from 480 to 180.
                        if ((maxWidthRef > 0) && (maxWidth > maxWidthRef)) {
                            maxWidth = maxWidthRef;
                        }
                        if ((maxHeightRef > 0) && (maxHeight > maxHeightRef)) {
                            maxHeight = maxHeightRef;
                        }
                    }

                    break;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double naturalWidth = drawable.getIntrinsicWidth();
                double naturalHeight = drawable.getIntrinsicHeight();
                double ratio = 1.0;

                // The scale is the smaller of the two fits, so the image fills one bound and stays
                // inside the other. Example: bounds 300x300 and a 100x50 drawable give fits 3 and
                // 6, so 3 is used and the view is 300x150 plus padding. A drawable without an
                // intrinsic size gets the plain measurement.
                if ((naturalWidth > 0) && (naturalHeight > 0)) {
                    ratio = Math.abs((double)(maxWidth / naturalWidth));
                    ratio = Math.min(ratio, Math.abs((double)(maxHeight / naturalHeight)));

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((naturalWidth * ratio) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)((naturalHeight * ratio) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double naturalWidth = drawable.getIntrinsicWidth();
                if (naturalWidth > 0) {
                    double naturalHeight = drawable.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height becomes exact.
                    // Example: maxWidth 200 with a 100x50 drawable gives 200*50/100 = 100 plus
                    // vertical padding; adding 0.5 before the int cast rounds to the nearest
                    // pixel.
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec((int) (((maxWidth * naturalHeight) / naturalWidth) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useHeightRatio) {
                double naturalHeight = drawable.getIntrinsicHeight();
                if (naturalHeight > 0) {
                    double naturalWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: the height spec is kept and the width is maxHeight
                    // times the drawable's width-to-height proportion.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (((maxHeight * naturalWidth) / naturalHeight) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
