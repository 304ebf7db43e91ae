/*
 * Checks pages that the app shows in its WebViewFragment: the three about rows of the settings,
 * and a typed request for an order's attachment page. openAbout opens settings through menu item
 * 1, taps the row whose title is the given string resource and returns the shadow of the
 * fragment's WebView. A test then reads what was last loaded: data for the imprint, a URL for the
 * privacy policy and for the licences.
 */
package com.bosch.app.cosa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bosch.app.cosa.model.ParameterModel;

import app.session.AppSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import de.adac.porta.II.R;
import testsupport.AppRule;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private ShadowWebView openAbout(int title) {
        shadowOf(app.activity()).clickMenuItem(1);
        SettingsFragment settings = app.waitForScreen(SettingsFragment.class);
        SettingsFragmentTest.row(settings.getPreferenceScreen(), settings.getString(title)).performClick();
        return shadowOf((WebView) app.waitForScreen(WebViewFragment.class).getView().findViewById(R.id.webview_fragment_webview));
    }

    /** The about pages of the settings: imprint from the configuration, privacy policy at its URL, the licences file. */
    @Test
    public void aboutPagesShowImprintPrivacyPolicyAndLicences() throws IOException {
        app.loginToMainMenu();

        assertEquals("Demo Abschleppdienst GmbH, Musterstr. 1, 80331 München", openAbout(R.string.impressum).getLastLoadData().data);
        // Two presses of back leave the web page and then the settings screen, so the next
        // openAbout opens settings again through the menu.
        app.activity().onBackPressed();
        app.activity().onBackPressed();
        // The privacy page's URL is built on the local backend's base URL.
        assertEquals(app.backend().baseUrl() + "/privacy", openAbout(R.string.privacy_police).getLastLoadedUrl());
        app.activity().onBackPressed();
        app.activity().onBackPressed();
        String licences = openAbout(R.string.open_source_libraries).getLastLoadedUrl();
        assertEquals("file:///android_asset/lizenzen.html", licences);
        // Reading the asset itself shows the licences page is packed with the app and holds
        // licence text, which the WebView shadow does not render.
        try (InputStream page = app.context().getAssets().open("lizenzen.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Apache License 2.0"));
        }
    }

    /** A typed GET (order attachments page) is answered URL-encoded and shown decoded. */
    @Test
    public void typedRequestShowsTheDecodedPage() {
        app.loginToMainMenu();
        WebViewFragment page = WebViewFragment.newDefaultInstance();
        app.activity().showFragmentWithStack(page, false);
        app.waitForScreen(WebViewFragment.class);

        // The attachments URL comes from the session's parameters; the request is typed as an
        // order with id 4711, and the page is expected to name the matching order.
        page.sendTypedRequest(AppSession.getInstance().getParameters().getUrl(ParameterModel.URL_TYPE.ATTACHMENTS), WebViewFragment.RequestType.AUFTRAG, 4711);
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(R.id.webview_fragment_webview));
        // The page arrives after the request returns, so the wait checks both the load data and
        // its content for null.
        app.waitFor("page loaded", () -> web.getLastLoadData() != null && web.getLastLoadData().data != null);
        // The loaded data is the failure message, so a mismatch shows what the page held.
        assertTrue(web.getLastLoadData().data, web.getLastLoadData().data.contains("<h3>Auftrag A-2024-4711</h3>"));
        assertTrue(web.getLastLoadData().data.contains(">Auftragsbestaetigung.pdf</a>"));
    }
}
