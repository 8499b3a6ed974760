/*
 * Robolectric tests of the app's screens and views, each building its own activities and views so
 * that no test depends on another. The launcher test clicks every row and checks, in order, which
 * activity each click starts. The Up test checks that the home button starts the launcher and
 * finishes the screen. The view tests measure an image view against a 200 by 100 drawable, and
 * check that a recycler view holds its adapter only while it is attached. The last test reads
 * Glide's decode format.
 */
package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    /** A screen as the audio screens declare their parents. */
    public static class Screen extends AndromoActivity {
        /**
         * Screen gives the minimal hooks a screen needs, so the tests can build a screen without a
         * real one.
         */
        @Override
        protected void setContentView() {
            setContentView(R.layout.launcher);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent class names come from the same resource array that the audio screens use.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }
    }

    @Test
    public void launcherListsTheScreensAndOpensOne() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The action bar title must be the app_name string.
        assertEquals(launcher.getString(R.string.app_name), launcher.getSupportActionBar().getTitle());
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The adapter has one row per entry of SCREENS, so the loop below reaches every screen.
        assertEquals(LauncherActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < LauncherActivity.SCREENS.length; i++) {
            // The view is null and the id is i; each click queues one started activity, which
            // getNextStartedActivity then takes in click order.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(LauncherActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The bitwise AND is nonzero only when the home-as-up option is set on the action bar.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A click on android.R.id.home is the Up action.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * The 200 by 100 drawable gives a 2:1 shape, so one measured side follows from the other.
     */
    private AspectRatioImageView imageView(String scale) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, scale).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewScalesByWidthOrHeight() {
        AspectRatioImageView byWidth = imageView("width");
        // Width 300 is exact, so the height is 300 × 100 / 200 = 150.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height");
        // Height 50 is exact, so the width is 50 × 200 / 100 = 100.
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());

        // An ancestor id that no ancestor in the window carries leaves the space as it is
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        AspectRatioImageView unmatched = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentViewId, "@id/audio_download_notification").build());
        unmatched.setImageDrawable(byWidth.getDrawable());
        // Adding the view to the screen puts it in a window, where its ancestors can be looked up.
        screen.addContentView(unmatched, new ViewGroup.LayoutParams(-2, -2));
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The height is still 150, the same as the plain width case, so neither widthRatio nor the
        // unmatched id changes the result.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass around a bare View is
                // enough here.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        root.addView(list);
        // While the list is attached it keeps the exact adapter instance it was given.
        assertSame(adapter, list.getAdapter());
        root.removeView(list);
        // Removing the list from its parent detaches it, and it then has no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesGlideConfiguration() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds Glide from the app's configuration, and the private decodeFormat field
        // is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
