/*
 * An ImageView that can size itself to its drawable's aspect ratio. The constructor reads the XML
 * attributes once into final fields. During onMeasure the available content size is first capped
 * to a fraction of a chosen ancestor's size. One or both dimensions are then derived from the
 * drawable's intrinsic size and passed to ImageView.onMeasure as EXACTLY specs. Without a
 * drawable, a usable intrinsic size or a fit flag, measuring falls back to the spec it was given.
 */
package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
        /**
         * True when bit 1 of fitToRatio is set; height is then derived from the width.
         */
        private final boolean fitWidthToRatio;
        /**
         * True when bit 2 of fitToRatio is set; width is then derived from the height.
         */
        private final boolean fitHeightToRatio;
        /**
         * Id of the ancestor whose size limits this view, or -1 when no ancestor is used.
         */
        private final int ratioParentId;
        /**
         * Fraction of the ratio parent's width that the content may use; defaults to 1.
         */
        private final double widthRatio;
        private final double heightRatio;

        public AspectRatioImageView(Context context, AttributeSet attrs) {
                this(context, attrs, 0);
        }

        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);

                // Load attributes
                final TypedArray a = context.obtainStyledAttributes(
                        attrs, R.styleable.AspectRatioImageView, defStyle, 0
                );

                // fitToRatio is a bit set: bit 1 fits width, bit 2 fits height, and 3 sets both.
                fitWidthToRatio = (a.getInt(R.styleable.AspectRatioImageView_fitToRatio, 0) & 1) == 1;
                // The same attribute is read twice, once per bit, so a value of 3 sets both flags
                // and 0 sets neither.
                fitHeightToRatio = (a.getInt(R.styleable.AspectRatioImageView_fitToRatio, 0) & 2) == 2;

                ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
                widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
                heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

                // The TypedArray is recycled only after every attribute has been read from it.
                a.recycle();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                final int padLeft = getPaddingLeft();
                final int padTop = getPaddingTop();
                final int padRight = getPaddingRight();
                final int padBottom = getPaddingBottom();
                final int horizontalPadding = (padLeft + padRight);
                final int verticalPadding = (padTop + padBottom);

                // Available content size is the spec size minus padding, taken whatever the spec
                // mode is; it starts as the upper bound that the ratio parent can shrink.
                double imageWidth = (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
                double imageHeight = (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);

                // The ancestor search is skipped when no id is set, or when both ratios are 1.
                if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
                        // Look up the tree until we get to the ratio parent.
                        View view = (View) getParent();

                        // Walks up from the direct parent; if no ancestor has the id, the loop
                        // ends at null and the size is not capped.
                        while (view != null) {
                                if (view.getId() == ratioParentId) {
                                        // Get its size.
                                        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                                        // -1 marks "no cap"; only positive values below are
                                        // applied.
                                        double ratioWidth = -1;
                                        double ratioHeight = -1;

                                        if (layoutParams != null) {
                                                // First try the absolute width.
                                                final int width = layoutParams.width;
                                                // A positive layout width is a fixed pixel size.
                                                // MATCH_PARENT and WRAP_CONTENT are negative, so the
                                                // ancestor's last measured width is used instead.
                                                // Example: width 400, widthRatio 0.5, padding 20
                                                // gives 180.
                                                if (width > 0) {
                                                        ratioWidth = (width * widthRatio) - horizontalPadding;
                                                } else {
                                                        // Then try the measured width.
                                                        ratioWidth = (view.getMeasuredWidth() * widthRatio) - horizontalPadding;
                                                }

                                                // First try the absolute height.
                                                final int height = layoutParams.height;
                                                if (height > 0) {
                                                        ratioHeight = (height * heightRatio) - verticalPadding;
                                                } else {
                                                        // Then try the measured height.
                                                        ratioHeight = (view.getMeasuredHeight() * heightRatio) - verticalPadding;
                                                }

                                                // If the ratiod size is actually smaller, use it.
                                                if (ratioHeight > 0 && imageHeight > ratioHeight) {
                                                        imageHeight = ratioHeight;
                                                }
                                                if (ratioWidth > 0 && imageWidth > ratioWidth) {
                                                        imageWidth = ratioWidth;
                                                }
                                        }
                                        // Stops at the first ancestor with the id, even if its
                                        // layout params are null.
                                        break;
                                } else {
                                        view = (View) view.getParent();
                                }
                        }
                }

                final Drawable drawable = getDrawable();

                if (drawable != null) {
                        // Scales by the smaller of the two factors so the image fits inside both
                        // bounds. Example: available 300x300 and intrinsic 200x100 give factors
                        // 1.5 and 3; 1.5 is chosen, so the content is 300x150 plus padding.
                        if (fitWidthToRatio && fitHeightToRatio) {
                                // We're fitting both dimensions :(
                                final double intrinsicWidth = drawable.getIntrinsicWidth();
                                final double intrinsicHeight = drawable.getIntrinsicHeight();
                                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                                        double ratio = Math.min(
                                                Math.abs(imageWidth / intrinsicWidth), Math.abs(imageHeight / intrinsicHeight)
                                        );

                                        // Adding 0.5 before the int cast rounds to the nearest
                                        // pixel instead of truncating.
                                        int width = (int) (((ratio * intrinsicWidth) + 0.5f));
                                        super.onMeasure(
                                                MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
                                                MeasureSpec.makeMeasureSpec(
                                                        ((int) ((ratio * intrinsicHeight) + 0.5f)) + verticalPadding, MeasureSpec.EXACTLY
                                                )
                                        );
                                } else {
                                        // Drawables without a positive intrinsic size, such as
                                        // those reporting -1, get ordinary ImageView measurement.
                                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                }
                        } else if (fitWidthToRatio) {
                                final double intrinsicWidth = drawable.getIntrinsicWidth();
                                if (intrinsicWidth > 0) {
                                        // The width spec passes through unchanged and the height
                                        // follows the ratio. Example: imageWidth 300 and intrinsic
                                        // 200x100 give height 150 plus vertical padding.
                                        // imageWidth may already be capped by the ratio parent.
                                        super.onMeasure(
                                                widthMeasureSpec,
                                                MeasureSpec.makeMeasureSpec(
                                                        ((int) ((imageWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5f)) + verticalPadding,
                                                        MeasureSpec.EXACTLY
                                                )
                                        );
                                } else {
                                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                }
                        } else if (fitHeightToRatio) {
                                final double intrinsicHeight = drawable.getIntrinsicHeight();
                                if (intrinsicHeight > 0) {
                                        // Mirror of the width case: the height spec is kept and
                                        // the width is derived. Example: imageHeight 100 and
                                        // intrinsic 200x100 give width 200 plus horizontal
                                        // padding.
                                        super.onMeasure(
                                                MeasureSpec.makeMeasureSpec(
                                                        ((int) ((imageHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + 0.5f)) + horizontalPadding,
                                                        MeasureSpec.EXACTLY
                                                ),
                                                heightMeasureSpec
                                        );
                                } else {
                                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                }
                        } else {
                                // Neither bit is set, so the ratio-parent cap computed above has
                                // no effect on the result.
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        }
}
