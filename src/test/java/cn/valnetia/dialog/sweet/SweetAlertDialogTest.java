/*
 * Drives a dialog built on a Robolectric activity through its alert types. It checks that the
 * visibility of both standard buttons follows the type and the confirm text, and that taps on the
 * two buttons reach one listener in the order they are made.
 */
package cn.valnetia.dialog.sweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SweetAlertDialogTest {

    @Test
    public void progressTurnsIntoAlertWhoseButtonsReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        // Built with type 5, in which the show below leaves both standard buttons hidden even
        // though a cancel text is set.
        SweetAlertDialog dialog = new SweetAlertDialog(activity, 5);
        dialog.setOnClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog d) {
                calls.add("confirm");
                // assertSame checks that the listener is handed the very dialog whose button was
                // tapped.
                assertSame(dialog, d);
            }

            @Override
            public void onCancelClick(SweetAlertDialog d) {
                calls.add("cancel");
            }
        });
        dialog.setContentText("loading").setCancelText("no").show();
        // The buttons are looked up once, so the later asserts rely on changeAlertType keeping
        // these same views.
        View confirm = dialog.findViewById(android.R.id.button1);
        View cancel = dialog.findViewById(android.R.id.button2);
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());

        // After a confirm text is set and the type becomes 3, both buttons show; the taps that
        // follow must then record confirm before cancel.
        dialog.setConfirmText("yes").changeAlertType(3);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        confirm.performClick();
        cancel.performClick();
        assertEquals(List.of("confirm", "cancel"), calls);

        // A null confirm text leaves the alert with its cancel button only.
        dialog.setConfirmText(null).changeAlertType(1);
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
    }
}
