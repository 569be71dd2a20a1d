/*
 * Checks a cold start from the launcher end to end. The launch intent names the StartActivity.Grey
 * splash, which leads to CompassActivity with both pager pages, six menu items and two dynamic
 * shortcuts.
 */
package apps.r.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.Menu;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherEntryReachesCompassWithPagesMenuAndShortcuts() throws Exception {
        Intent launch = Launch.launcherIntent();
        assertEquals(StartActivity.Grey.class.getName(), launch.getComponent().getClassName());

        CompassActivity activity = Launch.throughSplash(launch);

        // Two pages: compass at 0 and level at 1. The level view is found without a swipe, so the
        // level page is already attached next to the compass page.
        assertEquals(2, ((CustomViewPager) activity.findViewById(R.id.ca_viewpager)).getAdapter().getCount());
        assertTrue(activity.compassFragment.isAdded());
        assertNotNull(activity.findViewById(R.id.compass_calibration));
        assertNotNull(activity.findViewById(R.id.level_view));

        Menu menu = Launch.menu(activity);
        assertEquals(6, menu.size());
        assertTrue(menu.findItem(R.id.action_close_app).isVisible());

        List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        // Order matters here: index 0 must be the navigation shortcut and index 1 the level.
        assertEquals("apps.r.compass.NAVIGATION", shortcuts.get(0).getIntent().getAction());
        assertEquals("apps.r.compass.LEVEL", shortcuts.get(1).getIntent().getAction());
    }
}
