/*
 * Checks how AspectRatioImageView sizes itself under Robolectric. Each view gets an aspectMode
 * and, optionally, an ancestor id and width ratio to constrain by, and then holds a 100x50
 * drawable with a 2:1 ratio. The tests measure with AT_MOST limits and compare the measured size
 * with the box scaled to that ratio.
 */
package com.prisatec.onepieceringtonesfree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView's sizing rules, with a 100x50 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String mode, String constraintView, String widthRatio)
    {
        // aspectMode is given as the text width, height or width|height.
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        // The ancestor id and width ratio are set together, and only when an ancestor is named.
        if (constraintView != null)
            attrs.addAttribute(R.attr.aspectRatioView, constraintView).addAttribute(R.attr.aspectRatioWidth, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height)
    {
        // AT_MOST lets the view choose any size up to the given width and height.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void widthBasedHeightBasedAndBothFollowTheDrawablesRatio()
    {
        AspectRatioImageView widthBased = view("width", null, null);
        measure(widthBased, 300, 1000);
        // A width of 300 at 2:1 gives a height of 150.
        assertEquals(150, widthBased.getMeasuredHeight());

        AspectRatioImageView heightBased = view("height", null, null);
        measure(heightBased, 1000, 100);
        // A height of 100 at 2:1 gives a width of 200.
        assertEquals(200, heightBased.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null, null);
        measure(both, 300, 200);
        // A 300x200 box at 2:1 fits as 300x150, because the width is the limiting side.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aConstrainingAncestorLimitsTheBoxByItsRatio()
    {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        // The ratio 0.5 of the ancestor's 200 width gives the expected width of 100, and the 2:1
        // drawable makes the height 50.
        AspectRatioImageView view = view("width|height", "@id/recycler", "0.5");
        ancestor.addView(view);
        measure(view, 300, 200);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // No ancestor up to the window's root has the id: the box stays as given.
        AspectRatioImageView onScreen = view("width|height", "@id/recycler", "0.5");
        activity.setContentView(onScreen);
        measure(onScreen, 300, 200);
        assertEquals(300, onScreen.getMeasuredWidth());
    }
}
