/*
 * Robolectric tests for the app's custom views and its image-loading setup. One helper builds an
 * AspectRatioImageView from attributes and gives it a 200x100 drawable. A second helper measures a
 * view under given specs and returns "WxH". The ancestor-cap tests place the view in a hierarchy
 * or a window before measuring, because the cap depends on which ancestors exist. The last tests
 * check that DetachingRecyclerView clears its adapter when it leaves the window, and that the
 * Glide singleton carries the ARGB_8888 decode format.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The fit string is always set. When ratioAttr is "w" or "h", a width or height ratio is added
     * together with a limitingAncestor reference built from ancestorId's resource entry name.
     * Passing null skips both attributes, and ancestorId is then ignored.
     */
    private AspectRatioImageView image(String fit, String ratioAttr, String ratio, int ancestorId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (ratioAttr != null) {
            attrs.addAttribute(ratioAttr.equals("w") ? R.attr.widthRatio : R.attr.heightRatio, ratio)
                    .addAttribute(R.attr.limitingAncestor, "@id/" + context.getResources().getResourceEntryName(ancestorId));
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // The 200x100 intrinsic size sets the 2:1 shape that every expected size below is derived
        // from.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsDrawable() {
        // An exact width of 300 gives a height of 150, and an exact height of 120 gives a width of
        // 240. With 300x120 both exact, the expected 240x120 keeps the 2:1 shape inside both
        // bounds.
        assertEquals("300x150", measure(image("width", null, null, 0), 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST));
        assertEquals("240x120", measure(image("height", null, null, 0), 1000, View.MeasureSpec.AT_MOST, 120, View.MeasureSpec.EXACTLY));
        assertEquals("240x120", measure(image("width|height", null, null, 0), 300, View.MeasureSpec.EXACTLY, 120, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        // A height ratio of 0.25 against the ancestor's 400 height caps the height at 100. With
        // the 2:1 shape, the width follows at 200, so the result is 200x100 instead of 300x150.
        AspectRatioImageView view = image("width|height", "h", "0.25", R.id.album);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.album);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 400));
        FrameLayout parent = new FrameLayout(context);
        // An extra parent sits between the view and the named ancestor, so the ancestor lookup has
        // to walk up more than one level.
        ancestor.addView(parent);
        parent.addView(view);
        assertEquals("200x100", measure(view, 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewInAWindowWithoutTheNamedAncestorIsNotCapped() {
        // No view in this window carries the album id, so no cap applies and the result matches
        // the plain exact-300-width case.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = image("width|height", "h", "0.25", R.id.album);
        activity.setContentView(view);
        assertEquals("300x150", measure(view, 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from its attached parent detaches it from the window, and the
        // assertion expects the adapter to be cleared then.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartedFromTheManifestAppliesTheDecodeFormat() throws Exception {
        // decodeFormat is private, so it is read by reflection from the singleton that Glide.get
        // returns.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }
}
