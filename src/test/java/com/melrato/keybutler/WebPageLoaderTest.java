/*
 * Builds the web page screen for the manual under three locales and checks which language folder
 * its URL gets. It then calls the page's WebViewClient by hand to report a failure and a finish. A
 * failed load hides the WebView and shows the failed dialog. The dialog's positive button reloads
 * the manual with the connecting dialog up, and the next finish closes that dialog and shows the
 * page.
 */
package com.melrato.keybutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.melrato.keybutler.host.Phone;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The web page screen's choices: the language folder from the locale, the failed and retry dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WebPageLoaderTest {

    @Test
    public void webPageTakesItsLanguageFromTheLocaleAndOffersARetryOnFailure() {
        // The default locale is process-wide, so it is saved here and restored in finally for
        // later tests.
        Locale device = Locale.getDefault();
        // The country alone picks the folder: HK gives tc/, CN gives sc/, and US gives none even
        // though the language is zh.
        String[][] cases = {{"HK", "tc/"}, {"CN", "sc/"}, {"US", ""}};
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale("zh", c[0]));
                Activity page = Robolectric.buildActivity(WebPageLoader.class,
                        new Intent().putExtra(WebPageLoader.PAGE_KEY, WebPageLoader.Page.MANUAL)).setup().get();
                WebView web = page.findViewById(R.id.web);
                assertEquals("https://www.doorapp.example/" + c[1] + "manual.html", shadowOf(web).getLastLoadedUrl());
            }
        } finally {
            Locale.setDefault(device);
        }
        // Built after the locale is restored; the retry URL below expects no language folder.
        Activity page = Robolectric.buildActivity(WebPageLoader.class,
                new Intent().putExtra(WebPageLoader.PAGE_KEY, WebPageLoader.Page.MANUAL)).setup().get();
        WebView web = page.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error and then the finish, in the order a WebView reports a failed load.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The page is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertTrue(Phone.screen(page).contains("TextView: " + page.getString(R.string.connection_failed)));

        // retry: connecting again, the page loads and shows
        web.loadUrl("about:blank");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals("https://www.doorapp.example/manual.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(Phone.screen(page).contains("TextView: " + page.getString(R.string.connecting)));
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The finish after the retry closes the connecting dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

}
