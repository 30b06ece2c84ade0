/*
 * Checks the rules that guard the hidden test mode. On the settings screen, taps on the version
 * line count only in three exact runs of 5, 5 and 11, with a trip to personal settings between
 * runs, and leaving the screen starts the count over. On More_activity, one exact address, with
 * surrounding spaces trimmed, turns off Base.isProduction and the stored production flag. Any
 * other text clears the field and changes nothing. The last part shows that requests still go
 * where the keybutler.backend property points.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import com.melrato.keybutler.host.BackendServer;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules of the hidden test mode: the tap counter of the settings screen, the testbed switch. */
@RunWith(RobolectricTestRunner.class)
public class TestModeRulesTest {

    @Test
    public void onlyTheExactTapSequenceRevealsThePasswordField() {
        // One controller is reused so that the lifecycle calls below leave and return to the same
        // activity instance.
        ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).setup();
        Setting setting = controller.get();
        View password = setting.findViewById(R.id.edt_PassWord);
        // Each try differs by one tap from the working 5, 5, 11.
        int[][] tries = {
                {5, 5, 10},   // one tap short
                {6, 5, 11},   // one tap too many before the first visit
                {5, 4, 11},   // one tap short before the second visit
        };
        for (int[] t : tries) {
            sequence(controller, t);
            assertEquals(View.GONE, password.getVisibility());
            // The full stop-and-restart resets the counter; without it, the taps of one try would
            // add to the next.
            controller.pause().stop().restart().start().resume();   // leaving the screen starts over
        }
        sequence(controller, new int[] {5, 5, 11});
        assertEquals(View.VISIBLE, password.getVisibility());
    }

    /** Taps the version line t[0] times, opens personal settings and comes back; t[1] taps, again; t[2] taps. */
    static void sequence(ActivityController<Setting> controller, int[] t) {
        // Three runs of taps, with a personal-settings visit after each of the first two.
        for (int i = 0; i < 3; i++) {
            for (int n = 0; n < t[i]; n++)
                Phone.click(controller.get(), controller.get().getString(R.string.ui_app_version));
            if (i < 2) {
                Phone.click(controller.get(), controller.get().getString(R.string.personal_setting));
                // Simulates coming back from personal settings to the same Setting instance.
                controller.pause().stop().restart().start().resume();
            }
        }
    }

    @Test
    public void onlyTheTestbedAddressSwitchesTheBackendAndTheSettingStillDecides() {
        More_activity more = Robolectric.buildActivity(More_activity.class).setup().get();
        EditText field = more.findViewById(R.id.edt_Qty);
        // A different bare address, the right address with a scheme, and a plain number are all
        // rejected.
        for (String other : new String[] {"203.0.113.1", "http://203.0.113.10", "3"}) {
            field.setText(other);
            more.findViewById(R.id.rightMenuBtn).performClick();
            // A rejected entry clears the field.
            assertEquals("", field.getText().toString());
            assertTrue(Base.isProduction);
            assertTrue(Infos.singleton(more).isBackendProduction());
        }
        // The surrounding spaces are accepted, so the input is trimmed before it is compared.
        field.setText(" 203.0.113.10 ");
        more.findViewById(R.id.rightMenuBtn).performClick();
        assertFalse(Base.isProduction);
        assertFalse(Infos.singleton(more).isBackendProduction());

        // Port 0 lets the server pick a free port.
        BackendServer server = BackendServer.start(0);
        String backend = System.getProperty("keybutler.backend");
        // The request below goes to the local server even though the testbed was chosen above,
        // because the property decides the address.
        System.setProperty("keybutler.backend", server.url());
        try {
            assertEquals(Result.SUCCESS, UtilityApi.getServerInfo().result);   // reaches the stand-in, not the testbed
        } finally {
            System.setProperty("keybutler.backend", backend);
            server.stop();
        }
    }
}
