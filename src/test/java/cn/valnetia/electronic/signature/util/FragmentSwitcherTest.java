/*
 * Checks the shared FragmentSwitcher singleton against a real activity container: showing a second
 * fragment class in the same container hides the first instead of removing it, and clear() makes
 * the switcher forget both, so a later lookup finds nothing.
 */
package cn.valnetia.electronic.signature.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentSwitcherTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme has to be set before super.onCreate, because AppCompatActivity
            // needs an AppCompat theme when it builds its window.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // Id 1 is the container id the test passes to every switcher call.
            content.setId(1);
            setContentView(content);
        }
    }

    public static class TabOne extends Fragment {
    }

    public static class TabTwo extends Fragment {
    }

    @Test
    public void showsOneTabAtATimeAndClearForgetsThem() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FragmentSwitcher switcher = FragmentSwitcher.getInstance();
        switcher.showFragment(host, 1, TabOne.class.getName());
        switcher.showFragment(host, 1, TabTwo.class.getName());
        // Runs the work queued on the main looper so the fragment transactions take effect before
        // their hidden state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(switcher.findFragment(host, 1, TabOne.class.getName()).isHidden());
        assertFalse(switcher.findFragment(host, 1, TabTwo.class.getName()).isHidden());

        switcher.clear();
        assertNull(switcher.findFragment(host, 1, TabOne.class.getName()));
    }
}
