/*
 * Checks how AspectRatioImageView sizes itself. Each view is built from an attribute set giving
 * its mode, its width ratio and @id/album as its ratio ancestor, and holds a 2:1 drawable of 200 x
 * 100. Each case measures a view under chosen specs and compares the result as a "WxH" string. The
 * cases cover height from width, width from height, both modes together, a cap taken from an
 * ancestor, and a view with no such ancestor.
 */
package com.draderen.mariahcareyofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView sizes itself from a 200 x 100 drawable as its attributes say.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String mode, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioAncestor, "@id/album")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void derivesOneSideFromTheOtherWithinTheAncestorCap() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        int exactly100 = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);

        // The exact width of 300 stays, and the 2:1 drawable gives a height of 300 / 2 = 150.
        assertEquals("300x150", measure(view("heightFromWidth", "1.0"), exactly300, atMost1000));
        // The exact height of 100 gives a width of 100 × 2 = 200.
        assertEquals("200x100", measure(view("widthFromHeight", "1.0"), atMost1000, exactly100));
        // With both sides at most 300, the width takes the full 300 and the height follows at 150,
        // which still fits.
        assertEquals("300x150", measure(view("heightFromWidth|widthFromHeight", "1.0"), atMost300, atMost300));

        // half of a 400 px ancestor caps the width the height follows
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.album);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = view("heightFromWidth", "0.5");
        ancestor.addView(capped);
        // The cap is 0.5 × 400 = 200, so the height becomes 200 / 2 = 100, while the exact width
        // of 300 stays as measured.
        assertEquals("300x100", measure(capped, exactly300, atMost1000));

        // with no ancestor of that id on screen, the walk ends at the window's root uncapped
        AspectRatioImageView shown = view("heightFromWidth", "0.5");
        // Setting the view as the content attaches it to a window, so the walk up its parents has
        // a root at which to stop.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        assertEquals("300x150", measure(shown, exactly300, atMost1000));
    }
}
