/*
 * Checks that a launch with NFC switched off shows a dialog whose positive button opens the system
 * NFC settings. A completed first start as Eve comes before that launch.
 */
package ralroRio.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import com.melrato.keybutler.R;
import com.melrato.keybutler.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NfcOffTest {
    @Test
    public void nfcSwitchedOffShowsItsDialogThenTheNfcSettings() {
        AppStartTest.firstStartAs("Eve");
        Phone.nfc(false);
        // AppSetupActivity is built directly, not through Phone.launch, with NFC already off. The
        // screen dump serves as the failure message if no dialog shows.
        Activity launcher = Robolectric.buildActivity(AppSetupActivity.class).setup().get();
        assertTrue(Phone.screen(launcher), ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The button must have started an intent that carries the NFC settings action.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
    }
}
