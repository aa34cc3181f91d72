/*
 * Checks how AspectRatioImageView measures itself against a 100×50 drawable, whose 2:1 ratio makes
 * every expected size easy to trace. The view is measured alone and inside an ancestor whose id
 * matches its ratioTarget.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

    private static AspectRatioImageView view(Context context, String mode, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode).addAttribute(R.attr.ratioTarget, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio).build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static AspectRatioImageView measured(AspectRatioImageView view, int width, int height) {
        // The width is fixed and the height only bounded, so the view chooses its own height.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    private AspectRatioImageView measured(String mode, int width, int height) {
        return measured(view(RuntimeEnvironment.getApplication(), mode, "1.0"), width, height);
    }

    @Test
    public void sizesItselfByTheDrawablesRatio() {
        // Width 300 at 2:1 gives height 150, well under the 1000 limit.
        AspectRatioImageView fromWidth = measured("width", 300, 1000);
        assertEquals(150, fromWidth.getMeasuredHeight());

        // With both modes the height limit of 100 wins, and the width becomes 100×2 = 200.
        AspectRatioImageView both = measured("width|height", 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aRatioTargetAncestorNarrowsTheWidthAndAViewWithoutOneMeasuresAsUsual() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        target.addView(view(activity, "width", "0.5"));
        activity.setContentView(target, new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView inTarget = measured((AspectRatioImageView) target.getChildAt(0), 300, 1000);
        // Inside the 400-wide target, widthRatio 0.5 gives width 200 instead of the 300 offered,
        // and the height follows at 2:1.
        assertEquals(200, inTarget.getMeasuredWidth());
        assertEquals(100, inTarget.getMeasuredHeight());

        // Without a target ancestor the same 0.5 ratio has no effect, so width 300 again gives
        // height 150.
        AspectRatioImageView noTarget = view(activity, "width", "0.5");
        activity.setContentView(noTarget);
        assertEquals(150, measured(noTarget, 300, 1000).getMeasuredHeight());
    }
}
