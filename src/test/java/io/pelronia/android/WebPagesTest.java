/*
 * Tests WebActivity. The login screen's forgot-password and sign-up links open it on their URLs,
 * and it finishes when no "extra_url" is given. A load error shows the error text, and back walks
 * the WebView's history before closing the screen.
 */
package io.pelronia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import io.pelronia.android.ui.activity.LoginActivity;
import io.pelronia.android.ui.activity.WebActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class WebPagesTest extends AppTestBase {
    private static WebView webViewOf(WebActivity web) {
        return web.findViewById(R.id.webview);
    }

    @Test
    public void loginLinksOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password_textview).performClick();
        WebActivity forgot = next(login, WebActivity.class);
        // Robolectric's shadow only records the URL passed to loadUrl; no page is fetched.
        assertEquals("https://service.example/my-account/lost-password/", shadowOf(webViewOf(forgot)).getLastLoadedUrl());

        login.findViewById(R.id.sign_up_textview).performClick();
        // The login screen is still open, so its second link can be clicked; next gives the newly
        // started WebActivity.
        WebActivity signUp = next(login, WebActivity.class);
        assertEquals("https://service.example/", shadowOf(webViewOf(signUp)).getLastLoadedUrl());
    }

    @Test
    public void withoutUrlTheScreenCloses() {
        // With no "extra_url" extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(WebActivity.class).setup().get().isFinishing());
    }

    @Test
    public void loadErrorShowsErrorText() {
        Intent intent = new Intent().putExtra("extra_url", "https://service.example/");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView view = webViewOf(web);
        // A minimal request, marked as the main frame so that the error counts as a failure of the
        // page itself.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://service.example/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Robolectric loads nothing, so the activity's own WebViewClient is called directly with
        // the error.
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        assertEquals(View.VISIBLE, web.findViewById(R.id.error_textview).getVisibility());
    }

    @Test
    public void backWalksThePageHistory() {
        Intent intent = new Intent().putExtra("extra_url", "https://service.example/");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView page = shadowOf(webViewOf(web));
        // The pages a WebView has shown: the first one, then a link followed from it.
        page.pushEntryToHistory("https://service.example/");
        // Two entries make canGoBack true.
        page.pushEntryToHistory("https://service.example/pricing/");

        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        // The first back steps the WebView back once instead of closing the screen.
        assertFalse(web.isFinishing());
        web.onBackPressed();
        // After one step back only the first entry remains, so the next back closes the screen.
        assertTrue(web.isFinishing());
    }
}
