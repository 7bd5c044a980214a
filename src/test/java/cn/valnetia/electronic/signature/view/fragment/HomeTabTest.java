/*
 * Tests MainActivity's home tab against the stub server and provides static helpers that
 * MineTabTest imports: opening the app through the splash screen, resetting static state, finding
 * fragments, reading the next started activity and tapping list rows. setUp logs in a user and
 * sets the upgrade strategy to NONE. forgetScreens runs in tearDown and before each opening,
 * because preferences, the fragment switcher, the file lists and the fast-click guard all outlive
 * a test's application. The fixed screen qualifiers give the window a real size, so list rows are
 * laid out and can be found by position.
 */
package cn.valnetia.electronic.signature.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.baselibrary.utils.FastClickUtil;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.util.FragmentSwitcher;
import cn.valnetia.electronic.signature.view.activity.CertActivity;
import cn.valnetia.electronic.signature.view.activity.FileActivity;
import cn.valnetia.electronic.signature.view.activity.MainActivity;
import cn.valnetia.electronic.signature.view.activity.MessageActivity;
import cn.valnetia.electronic.signature.view.activity.PdfPreviewActivity;
import cn.valnetia.electronic.signature.view.activity.RealNameWithFaceAuthActivity;
import cn.valnetia.electronic.signature.view.activity.ScanCodeActivity;
import cn.valnetia.electronic.signature.view.activity.SplashActivity;
import cn.valnetia.stub.server.Accounts;

/** The home tab of MainActivity: profile header, the two recent-document lists, its entries, the bottom menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeTabTest {
    private static final String PHONE = "13800000011";
    private AppRun app;
    private Accounts.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        user = app.loggedIn(PHONE, "abc12345");
        // With strategy NONE the upgrade check only shows a toast, as MineTabTest asserts, so no
        // update dialog appears over the screens under test.
        app.server.messages().setUpgradeStrategy("NONE");
    }

    @After
    public void tearDown() {
        // Resets the static state before the stub environment stops, so the next test does not see
        // this test's session or lists.
        forgetScreens();
        app.stop();
    }

    /** Starts the app with the stored session (launcher, then home) and runs the fragment transactions it posts. */
    public static MainActivity openMain() throws Exception {
        forgetScreens();
        // Starts at the splash screen as the launcher does; follow returns the screen started
        // next, which is cast to MainActivity.
        AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        MainActivity main = (MainActivity) AppRun.follow();
        // Idling runs the fragment transactions MainActivity posted, so the tab fragments exist
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The switcher, the lists and the stored session keep static state that outlives a test's screens. */
    public static void forgetScreens() {
        // Every test's first user has the same id, and the preferences outlive the test's application.
        PrefProvider.getUserPref().asyncRemove(PrefProvider.getUserPref().getUserId());
        PrefProvider.getUserPref().saveUserInfo("-", null);
        try {
            // The last click time is kept across tests while the clock starts again.
            java.lang.reflect.Field last = FastClickUtil.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            // A negative value puts the last click before the restarted clock, so the next test's
            // first click is not dropped as a repeat.
            last.setLong(null, -500);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an unchecked exception so the test fails at once
            // instead of running with stale guard state.
            throw new IllegalStateException(e);
        }
        FragmentSwitcher.getInstance().clear();
        // A throwaway FileFragment instance is made only so that clear can be called on the lists'
        // shared state.
        FileFragment.newInstance(0, null).clear();
    }

    /**
     * Searches top-level fragments and one level of their children, returning the first match or
     * null. For FileFragment the "type" argument must also equal fileType (0 for the unsigned
     * list, 1 for the signed one in these tests); other types ignore fileType.
     */
    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type, int fileType) {
        // The home tab's two lists are its own child fragments.
        List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        for (Fragment f : all) {
            // Only FileFragment matches read getArguments, so every FileFragment found here must
            // carry arguments.
            if (type.isInstance(f) && (type != FileFragment.class || f.getArguments().getInt("type") == fileType)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static Class<?> nextStarted() {
        Intent[] next = new Intent[1];
        // Polls until an activity start is recorded. If waitFor gives up, the slot stays null and
        // null is returned, so the caller's assertEquals reports which screen was expected.
        AppRun.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            // Resolves the recorded component name to a Class so that tests can compare it with
            // activity classes directly.
            return next[0] == null ? null : Class.forName(next[0].getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a list row as a finger does (down and up on it). */
    static void tapRow(RecyclerView list, int position) {
        // A second of idle time lets pending layout and the fast-click interval pass;
        // findViewByPosition returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = list.getLayoutManager().findViewByPosition(position);
        // Row left and top are relative to the RecyclerView, so this is the row's center in the
        // list's own coordinates, where the touch events are dispatched.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the list treats the
        // pair as a tap on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling the tap posted, so the started activity is recorded before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsProfileListsAndEntries() throws Exception {
        MainActivity main = openMain();
        MainFragment home = fragment(main, MainFragment.class, 0);
        View verify = home.getView().findViewById(R.id.verify_layout);
        // While the account is not yet verified, the verify entry becomes visible and stays
        // clickable.
        assertTrue(AppRun.waitFor(() -> verify.getVisibility() == View.VISIBLE));
        assertTrue(verify.isEnabled());

        verify.performClick();
        assertEquals(RealNameWithFaceAuthActivity.class, nextStarted());
        home.getView().findViewById(R.id.cert_layout).performClick();
        assertEquals(CertActivity.class, nextStarted());
        home.getView().findViewById(R.id.image_message).performClick();
        assertEquals(MessageActivity.class, nextStarted());
        home.getView().findViewById(R.id.scan_image).performClick();
        assertEquals(ScanCodeActivity.class, nextStarted());

        RecyclerView unsigned = fragment(main, FileFragment.class, 0).getView().findViewById(R.id.list_view);
        // Three rows are expected: the stub's unsigned documents plus a footer at position 2,
        // which is tapped below.
        assertTrue(AppRun.waitFor(() -> unsigned.getAdapter().getItemCount() == 3));
        // Measuring the decor view and idling lays out the list, so rows have positions and sizes
        // before tapRow looks them up.
        main.getWindow().getDecorView().measure(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(unsigned, 0);
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The first row opens a preview of the user's first unsigned file, passing its id and name
        // as extras.
        assertEquals(app.server.documents().fileIds(user.id, false).get(0), preview.getStringExtra("file_id"));
        assertEquals("劳动合同.pdf", preview.getStringExtra("file_name"));
        // the footer row shows its text, and a tap on it opens the full list
        TextView more = unsigned.getLayoutManager().findViewByPosition(2).findViewById(R.id.more_tv);
        assertTrue(more.isShown() && more.getHeight() > 0);
        assertEquals(main.getString(R.string.string_see_more), more.getText().toString());
        tapRow(unsigned, 2);
        Intent all = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), all.getComponent().getClassName());
        // The footer opens the full list with file_type_key 0, the same type as this unsigned
        // list; -1 is returned if the extra is missing.
        assertEquals(0, all.getIntExtra("file_type_key", -1));

        View signedEmpty = fragment(main, FileFragment.class, 1).getView().findViewById(R.id.no_data_layout);
        // The signed list (type 1) has no rows for this user, so its empty-state layout is shown.
        assertTrue(AppRun.waitFor(() -> signedEmpty.getVisibility() == View.VISIBLE));

        // Marking the account verified on the server and refreshing must disable the verify entry
        // and change its title to the verified string.
        app.server.accounts().setVerified(PHONE, "张三", "110101199003071234");
        home.onRefresh(home.getView().findViewById(R.id.refreshLayout));
        assertTrue(AppRun.waitFor(() -> !verify.isEnabled()));
        assertEquals(main.getString(R.string.string_verified),
                ((TextView) home.getView().findViewById(R.id.title_tv)).getText().toString());

        TabLayout menu = main.findViewById(R.id.menu_bottom);
        // Tab 1 shows the mine fragment and hides home; selecting tab 0 reverses this, and idling
        // runs each switch's fragment transaction.
        menu.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        MineFragment mine = fragment(main, MineFragment.class, 0);
        assertTrue(mine != null && mine.isVisible());
        assertFalse(home.isVisible());
        menu.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isVisible() && !mine.isVisible());
    }

    @Test
    public void homeListsComeBackWhenTheScreenIsRecreated() throws Exception {
        // Builds MainActivity directly without the splash screen, so the static state is reset and
        // the splash flag is set by hand.
        forgetScreens();
        EApplication.setSplashShown(true); // as the launcher leaves it
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppRun.waitFor(() -> unsignedRows(screen.get()) == 3));
        // a rotation: the system builds the screen again from its saved state
        screen.recreate();
        assertTrue(AppRun.waitFor(() -> unsignedRows(screen.get()) == 3));
    }

    /** Rows of the pending list in the pager of each home tab the screen holds; -1 when one shows none. */
    private static int unsignedRows(MainActivity main) {
        // Starts at -1, so a screen with no MainFragment gives -1. Each MainFragment found
        // overwrites rows, so the last one's count is returned; a missing list returns -1 at once.
        int rows = -1;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                // The pending list sits inside the home tab's pager, so it is searched from the
                // pager view.
                RecyclerView list = f.getView().findViewById(R.id.viewpager).findViewById(R.id.list_view);
                if (list == null) {
                    return -1;
                }
                rows = list.getAdapter().getItemCount();
            }
        }
        return rows;
    }
}
