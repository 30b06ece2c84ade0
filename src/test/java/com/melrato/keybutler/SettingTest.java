/*
 * Checks that each entry on the settings screen starts the right screen, web page or outside view.
 * It reaches settings the way a first-time user would, taps each entry by its label and reads the
 * intent that was started. settingsIntent is shared with TestModeTest, which builds its own
 * settings screen from the same intent.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import com.melrato.keybutler.host.Phone;
import com.melrato.keybutler.ota.activity.RegisterInfoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen: each entry opens its screen, page or outside app. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /** A first start as Alice (OTA unticked), then the home screen's settings button: the intent it sends. */
    static Intent settingsIntent() {
        // NFC is reported as on before the app launches.
        Phone.nfc(true);
        Activity home = Phone.launch();
        ((EditText) home.findViewById(R.id.name)).setText("Alice");
        ((CheckBox) home.findViewById(R.id.enable_ota)).setChecked(false);
        // The first click submits the first-start form; follow moves to the next screen, whose own
        // right-menu button opens settings.
        home.findViewById(R.id.rightMenuBtn).performClick();
        home = Phone.follow(home);
        home.findViewById(R.id.rightMenuBtn).performClick();
        // Robolectric does not start the activity itself; the caller builds Setting from this
        // intent.
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    private static Intent open(Activity setting, int text) {
        // Taps the entry whose visible text matches the string resource.
        Phone.click(setting, setting.getString(text));
        // Each call consumes one started intent, so the entries are checked one at a time and in
        // order.
        return shadowOf(setting).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirScreensAndPages() {
        Activity setting = Phone.follow(Robolectric.buildActivity(Setting.class, settingsIntent()).setup().get());
        assertEquals(PersonalSetting.class.getName(), open(setting, R.string.personal_setting).getComponent().getClassName());
        assertEquals(RegisterInfoActivity.Purpose.FIRST_TIME_REGISTER, open(setting, R.string.register).getSerializableExtra("PURPOSE"));
        assertEquals(WebPageLoader.Page.MANUAL, open(setting, R.string.manual).getSerializableExtra("PAGE_KEY"));
        assertEquals(WebPageLoader.Page.PRIVACY_POLICY, open(setting, R.string.PrivacyPolicy).getSerializableExtra("PAGE_KEY"));
        assertEquals(WebPageLoader.Page.TERMS_OF_SERVICE, open(setting, R.string.TermService).getSerializableExtra("PAGE_KEY"));
        Intent licenses = open(setting, R.string.OpenSourceLicenses);
        assertEquals(WebPageLoader.Page.OPEN_SOURCE_LICENSES, licenses.getSerializableExtra("PAGE_KEY"));
        Intent about = open(setting, R.string.about_melrato);
        // The about entry leaves the app: it is an ACTION_VIEW on a web address.
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("http://www.vendor.example", about.getDataString());
        // The version check opens the app's store listing.
        assertEquals("market://details?id=com.melrato.keybutler", open(setting, R.string.ui_check_new_version).getDataString());

        // the page opens with the connecting dialog over its title
        String screen = Phone.screen(Robolectric.buildActivity(WebPageLoader.class, licenses).setup().get());
        assertTrue(screen, screen.contains("TextView: Open source licenses\n== dialog\nTextView: Connecting\n"));
    }
}
