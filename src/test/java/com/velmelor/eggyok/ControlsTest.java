package com.velmelor.eggyok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's examples of the two controls, and the column choice's stop rule. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** A screen holding a 1000 px wide RecyclerView with a ColumnGridLayoutManager asking for 2 columns. */
    private int spanCountOnScreen(boolean adaptive) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes at once, so the preference is already set when the manager reads it on
        // first layout.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplayUtils.PREF_ADAPTIVE_COLUMNS, adaptive).commit();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1000, 400));
        // Attached before it is laid out: the count waits for the first layout.
        assertEquals(0, recyclerView.getWidth());
        // Runs the first layout, which is when the column count is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void columnGridChoosesTheColumnsNearestTheReferenceWidth() {
        // The reference width of 600 px shared by 2 columns asks for columns near 300 px: 1000 px
        // holds 3 of 333 px.
        assertEquals(3, spanCountOnScreen(true));
        // With adaptive columns off, the 2 columns asked for are kept.
        assertEquals(2, spanCountOnScreen(false));
    }

    /**
     * Sets the width through layout() without a layout pass, so the count comes only from the
     * onAttachedToWindow calls.
     */
    private static int spanCountForWidth(int requested, int width, int attachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.layout(0, 0, width, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, requested);
        for (int i = 0; i < attachments; i++) {
            manager.onAttachedToWindow(recyclerView);
        }
        return manager.getSpanCount();
    }

    @Test
    public void columnChoiceStopsAtTheFirstWorseCountOrAfterNineTries() {
        // 720 px: 2 columns of 360 and 3 of 240 are both 60 px from 300; the tie goes on to 4
        // columns, which are worse, so the first of the two stays.
        assertEquals(2, spanCountForWidth(2, 720, 1));
        // Far too wide: counts 1 to 9 are tried and the last one tried is taken.
        assertEquals(9, spanCountForWidth(1, 100000, 1));
        // Attached again, the count is worked out from the 2 columns asked for, not from the 3 chosen.
        assertEquals(3, spanCountForWidth(2, 1000, 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customCheckboxPreferenceWrapsItsTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download new episodes automatically while the device is charging on Wi-Fi");
        View view = preference.getView(null, parent);
        // Exactly 300 px wide with unbounded height, so the long title must wrap.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.getLineCount() > 1);
    }
}
