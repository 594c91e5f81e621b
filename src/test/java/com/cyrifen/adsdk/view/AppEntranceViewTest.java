/*
 * Tests the floating entrance view that the host screen adds. A tap starts the gallery screen, the
 * red ring follows the count given to setTotal, and clickability follows setClickEnable.
 * AppEntranceUtil.setAppEntranceLocation turns a location code into a gravity and sets the view's
 * padding. The first test reaches the view through a launched host screen; the second builds one
 * directly on the application context.
 */
package com.cyrifen.adsdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.cyrifen.adsdk.activity.GamesGalleryActivity;
import com.cyrifen.adsdk.utils.AppEntranceUtil;
import com.fenrato.AppTestSupport;
import com.fenrato.BrowserActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEntranceViewTest extends AppTestSupport {

    @Test
    public void tapOnHostEntranceOpensGalleryAndRingShowsCount() {
        BrowserActivity host = launch();
        ViewGroup content = host.findViewById(android.R.id.content);
        // This relies on the entrance being the last child of the content frame; if another view
        // is added after it, the cast throws.
        AppEntranceView entrance = (AppEntranceView) content.getChildAt(content.getChildCount() - 1);

        entrance.performClick();
        assertEquals(GamesGalleryActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The id is looked up by resource name, so if that id is renamed, getIdentifier gives 0,
        // findViewById gives null and the visibility checks throw.
        View ring = entrance.findViewById(host.getResources().getIdentifier(
                "com_iinmobi_adsdk_app_entrance_view_red_ring", "id", host.getPackageName()));
        entrance.setTotal(1);
        assertEquals(View.VISIBLE, ring.getVisibility());
        entrance.setTotal(0);
        assertEquals(View.GONE, ring.getVisibility());

        entrance.setClickEnable(false);
        assertFalse(entrance.isClickable());
        entrance.setClickEnable(true);
        assertTrue(entrance.isClickable());
    }

    @Test
    public void locationsGivePaddingAndGravityElseTop() {
        AppEntranceView view = new AppEntranceView(RuntimeEnvironment.getApplication(), GamesGalleryActivity.class);
        // Each row holds a location, the expected gravity, then the expected left, top, right and
        // bottom padding. The last row, location 0, is the fallback: TOP with only top padding 20.
        // Row 7 expects right padding 5, not 20.
        int[][] table = {
            {1, Gravity.TOP | Gravity.LEFT, 20, 500, 0, 0},
            {2, Gravity.LEFT, 20, 20, 0, 0},
            {3, Gravity.BOTTOM | Gravity.LEFT, 20, 0, 0, 20},
            {4, Gravity.BOTTOM, 0, 0, 0, 20},
            {5, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 20, 20},
            {6, Gravity.RIGHT, 0, 0, 20, 0},
            {7, Gravity.TOP | Gravity.RIGHT, 0, 500, 5, 0},
            {0, Gravity.TOP, 0, 20, 0, 0}};
        for (int[] row : table) {
            // One view serves every row and all four sides are checked, so each location must also
            // clear the padding the previous row set.
            int gravity = AppEntranceUtil.setAppEntranceLocation(row[0], view);
            assertArrayEquals("location " + row[0], Arrays.copyOfRange(row, 1, 6), new int[] {gravity,
                    view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()});
        }
    }
}
