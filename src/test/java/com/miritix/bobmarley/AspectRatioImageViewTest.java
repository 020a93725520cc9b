/*
 * Checks AspectRatioImageView's measuring under Robolectric: each test builds a view from an
 * attribute set, gives it a 200x100 drawable and measures it with exact specs, then compares the
 * measured size. The arivAdjust flags decide which side follows the other, and arivRatioParent
 * with its ratios caps the size by an ancestor's.
 */
package com.miritix.bobmarley;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The example layout: at 320 wide, 300 inside its padding, the 200x100 image is 150 high. */
    @Test
    public void exampleHeightFollowsWidth() {
        View example = LayoutInflater.from(app).inflate(R.layout.aspect_ratio_image_example, null);
        // The height spec is UNSPECIFIED so only the 320 width constrains the image.
        example.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        // 170 is the 150-high image plus 20 of vertical padding, the same 20 that 320 less 300
        // leaves across.
        assertArrayEquals(new int[] {320, 170}, size(example.findViewById(R.id.aspect_ratio_image)));
    }

    @Test
    public void widthFollowsHeight() {
        View view = view(attrs("widthFollowsHeight"), image());
        // The width spec is exact at 400, yet the result is 200: 100 high times the 2:1 ratio of
        // the image.
        assertArrayEquals(new int[] {200, 100}, measure(view, 400, 100));
    }

    /** With both flags the image fits inside both bounds. */
    @Test
    public void bothFitInside() {
        View view = view(attrs("heightFollowsWidth|widthFollowsHeight"), image());
        // 300x300: width 300 gives height 150, which fits; 300x60: height 60 caps first and gives
        // width 120.
        assertArrayEquals(new int[] {300, 150}, measure(view, 300, 300));
        assertArrayEquals(new int[] {120, 60}, measure(view, 300, 60));
    }

    /**
     * The ratio parent caps the content at its fixed size times the ratios, less the padding:
     * 400x200 at 0.5 and 0.25 with 10 padding allow 180x30, so the image is 60x30.
     */
    @Test
    public void ancestorCapsWithItsRatios() {
        AspectRatioImageView view = view(attrs("heightFollowsWidth|widthFollowsHeight")
                .addAttribute(R.attr.arivRatioParent, "@android:id/content")
                .addAttribute(R.attr.arivWidthRatio, "0.5")
                .addAttribute(R.attr.arivHeightRatio, "0.25"), image());
        view.setPadding(10, 10, 10, 10);
        // The ancestor carries the id the attribute names and a fixed 400x200 size, with a plain
        // FrameLayout between it and the view.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        parent.addView(view);
        // The 60x30 image plus 10 padding on each side measures 80x50, although the specs allow
        // 400x200.
        assertArrayEquals(new int[] {80, 50}, measure(view, 400, 200));

        // With both ratios at 1.0 the ancestor is not looked at.
        view = view(attrs("heightFollowsWidth|widthFollowsHeight")
                .addAttribute(R.attr.arivRatioParent, "@android:id/content"), image());
        ancestor.removeAllViews();
        ancestor.addView(view);
        // Here the 2:1 image exactly fills the 2:1 bounds, so it measures 400x200.
        assertArrayEquals(new int[] {400, 200}, measure(view, 400, 200));
    }

    /** A drawable without an intrinsic size, or none, is measured as a plain ImageView does. */
    @Test
    public void withoutAnIntrinsicSizeMeasuresAsImageView() {
        for (String adjust : new String[] {"heightFollowsWidth", "widthFollowsHeight",
                "heightFollowsWidth|widthFollowsHeight"}) {
            // ColorDrawable has no intrinsic size, and null means no drawable at all; adjust names
            // the combination in the failure message.
            for (Drawable drawable : new Drawable[] {new ColorDrawable(0xFF00FF00), null}) {
                ImageView plain = new ImageView(app);
                plain.setImageDrawable(drawable);
                assertArrayEquals(adjust, measure(plain, 300, 200),
                        measure(view(attrs(adjust), drawable), 300, 200));
            }
        }
    }

    private static AttributeSetBuilder attrs(String adjust) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.arivAdjust, adjust);
    }

    private AspectRatioImageView view(AttributeSetBuilder attrs, Drawable drawable) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        view.setImageDrawable(drawable);
        return view;
    }

    /** A 200x100 image. */
    private static Drawable image() {
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        return image;
    }

    /** Measures the view as its parent does for a fixed or match_parent size. */
    private static int[] measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any size other than width by height comes from the view
        // overriding its parent.
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return size(view);
    }

    private static int[] size(View view) {
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }
}
