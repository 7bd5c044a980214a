/*
 * Checks the set-PIN mode of two PIN dialogs: the app's own and the SDK's class of the same name.
 * Digits are entered by setting the input's text and then running the main looper for 300 ms. The
 * app dialog must change its title after the first entry and show a toast on a mismatch, staying
 * open with nothing reported. After that it starts over and hands on a matching pair exactly once.
 * The SDK dialog, shown twice, must begin each showing at the first entry.
 */
package cn.valnetia.electronic.signature.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.valnetia.electronic.signature.R;

/** Setting a PIN asks twice; two different entries start over, and only matching ones are handed on. */
@RunWith(RobolectricTestRunner.class)
public class PinInputDialogRuleTest {

    private static void type(Dialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(pin);
        // 300 ms of simulated time lets any work the dialog posts after the text change run before
        // the next entry or assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void setPinNeedsTwoMatchingEntries() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinInputDialog dialog = new PinInputDialog(activity, "设置PIN码", true);
        List<String> given = new ArrayList<>();
        dialog.setListener(new PinInputDialog.AlertDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onData(String pin) {
                given.add(pin);
            }
        });
        dialog.show();
        // After the first entry the dialog asks for the same PIN again under a new title.
        type(dialog, "111111");
        assertEquals(activity.getString(R.string.string_input_pin_again), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        type(dialog, "222222");
        assertEquals(activity.getString(R.string.string_two_pin_not_same), ShadowToast.getTextOfLatestToast());
        assertTrue(given.isEmpty() && dialog.isShowing());
        // After a mismatch the dialog starts over, so two more entries are needed; only this
        // matching pair reaches onData.
        type(dialog, "222222");
        type(dialog, "222222");
        assertEquals(List.of("222222"), given);
    }

    @Test
    public void sdkSetPinDialogShownAgainStartsAtTheFirstEntry() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        cn.valnetia.spark.cm.sdk.view.dialog.PinInputDialog dialog =
                new cn.valnetia.spark.cm.sdk.view.dialog.PinInputDialog(activity, "设置PIN码", true);
        List<String> given = new ArrayList<>();
        dialog.setListener(new cn.valnetia.spark.cm.sdk.view.dialog.PinInputDialog.AlertDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onData(String pin) {
                given.add(pin);
            }
        });
        // Both passes use the same dialog; if a second show kept state from the first pass, the
        // second pair would not be reported as "222222".
        for (String pin : new String[]{"111111", "222222"}) {
            dialog.show();
            type(dialog, pin);
            type(dialog, pin);
        }
        assertEquals(List.of("111111", "222222"), given);
    }
}
