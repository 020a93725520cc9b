/*
 * Measures an ImageView so its size follows the drawable's intrinsic proportions. The constructor
 * reads the adjust flags and the optional ratio-parent settings once. onMeasure starts from the
 * offered spec sizes less padding, may cap them to a fraction of a chosen ancestor's size, and
 * then passes EXACTLY specs derived from the drawable's shape to super.onMeasure. With no drawable
 * or no adjust flag, it measures like a plain ImageView.
 */
package com.miritix.bobmarley;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Similar to {@link android.widget.ImageView} but the aspect ratio of the image
 * is preserved.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    /**
     * Fractions of the ratio parent's size that cap this view; when both are 1.0 the ancestor
     * search is skipped even if a ratio parent is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // arivAdjust is read as a bit set: bit 1 makes height follow width and bit 2 makes width
        // follow height, so a value of 3 sets both and the image is fitted inside both bounds.
        heightFollowsWidth = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 1) == 1;
        widthFollowsHeight = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 2) == 2;
        // NO_ID means no ratio parent, which skips the ancestor cap in onMeasure.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_arivRatioParent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Spec sizes are taken whatever the spec mode, and padding is removed so the later math
        // works on content size only.
        double desiredWidth = widthSize - paddingWidth;
        double desiredHeight = heightSize - paddingHeight;

        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up the ancestors until one has the ratioParentId id; if no ancestor matches or
            // a non-View parent is reached, no cap is applied.
            while (parent != null && parent instanceof View) {
                if (((View) parent).getId() != ratioParentId) {
                    parent = parent.getParent();
                    continue;
                }

                ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
                if (params == null) break;

                // A positive layout size wins over the measured size; for example, width 1000 with
                // widthRatio 0.5 and 20 px horizontal padding caps content width at 480.
                double parentWidth = params.width > 0 ? params.width : ((View) parent).getMeasuredWidth();
                double maxWidth = (parentWidth * widthRatio) - paddingWidth;
                double maxHeight;
                if (params.height > 0) {
                    maxHeight = (params.height * heightRatio) - paddingHeight;
                } else {
                    maxHeight = (((View) parent).getMeasuredHeight() * heightRatio) - paddingHeight;
                }

                // A cap only ever shrinks the desired size, and a non-positive cap, such as one
                // from an unmeasured parent, is ignored.
                if (maxWidth > 0 && desiredWidth > maxWidth) desiredWidth = maxWidth;
                if (maxHeight > 0 && desiredHeight > maxHeight) desiredHeight = maxHeight;
                break;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (heightFollowsWidth && widthFollowsHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // Uses the smaller scale so the image fits inside both bounds: 300x300 content
                    // and a 200x100 image give min(1.5, 3) = 1.5, so 300x150, and adding 0.5
                    // before the int cast rounds to the nearest pixel.
                    double factor = Math.min(Math.abs(desiredWidth / iw), Math.abs(desiredHeight / ih));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (iw * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (ih * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);    // keep current size
                }
            } else if (heightFollowsWidth) {
                // Drawables without an intrinsic size report -1, so non-positive values fall back
                // to the offered specs.
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged, and height becomes desiredWidth
                    // times the image's height over width; 400 wide with a 200x100 image gives 200
                    // plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (desiredWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);    // keep current size
                }
            } else if (widthFollowsHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirrors the branch above: width is derived from the desired height and the
                    // image's width over height, and the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (desiredHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);    // keep current size
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
