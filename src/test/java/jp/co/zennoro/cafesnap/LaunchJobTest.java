/*
 * Launches the root screen twice on a fresh, logged-out install. The first launch must show the
 * three home tabs with the middle one selected and the navigation drawer open, and must then load
 * the ranking content into the content frame. The second launch must find the drawer closed.
 */
package jp.co.zennoro.cafesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.activity.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01: start the app from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest extends AppTestBase {

    @Test
    public void freshInstallLoggedOutShowsHomeTabsAndOpensTheDrawerOnlyOnce() {
        RootActivity root = launch();
        TabLayout tabs = root.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // The titles are joined by List.toString, so both the order and the exact texts of the
        // three tabs are checked.
        assertEquals("[記事, 新着, ランキング]", titles.toString());
        assertEquals("新着", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertTrue(((DrawerLayout) root.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        waitFor(() -> texts(root.findViewById(R.id.content_frame)).contains("いいね！ランキング"));

        // This second launch comes after the first one has already shown the open drawer, so here
        // the drawer must start closed.
        RootActivity second = launch();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }
}
