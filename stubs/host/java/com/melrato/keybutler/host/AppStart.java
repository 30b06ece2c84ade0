/*
 * Host stand-in: the README's start command. Launches the app under Robolectric as a phone with NFC
 * would, prints what the screen shows, and with -Duser=NAME types that name into the first-run
 * screen (OTA unticked), saves it and prints the screen that follows. Run: mvn -q test -Dtest=AppStart [-Duser=NAME]
 */
package com.melrato.keybutler.host;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import com.melrato.keybutler.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Phone.nfc(true);
        Activity screen = Phone.launch();
        System.out.print(Phone.screen(screen));
        String user = System.getProperty("user");
        if (user != null && screen.findViewById(R.id.name) != null) {
            ((EditText) screen.findViewById(R.id.name)).setText(user);
            ((CheckBox) screen.findViewById(R.id.enable_ota)).setChecked(false);
            screen.findViewById(R.id.rightMenuBtn).performClick();
            System.out.print(Phone.screen(Phone.follow(screen)));
        }
    }
}
