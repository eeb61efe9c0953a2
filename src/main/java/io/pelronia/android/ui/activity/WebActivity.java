/*
 * Loads the URL from the "extra_url" intent extra into a JavaScript-enabled WebView, and finishes
 * at once when no URL was given. A WebViewClient hides the page and shows a progress bar while
 * each page loads, and shows an error text when loading fails. Back walks the WebView's history
 * before leaving the activity.
 */
package io.pelronia.android.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.pelronia.android.R;

public class WebActivity extends AppCompatActivity {

    private String url;

    @BindView(R.id.webview)
    WebView mWebView;
    @BindView(R.id.loading_progress)
    ProgressBar mProgressBar;
    @BindView(R.id.error_textview)
    TextView errorTextView;

    /**
     * On API 13 and above, visibility is set right away and the bar's alpha is then animated over
     * the system short animation time. The end listener sets the same visibility again once the
     * animation finishes.
     */
    private void setProgressVisible(final boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            // Use animations for devices running Honeycomb MR2 (API 13) or
            // newer
            final int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            mProgressBar.animate().setDuration(shortAnimTime)
                    .alpha(visible ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressBar.setVisibility(visible ? View.VISIBLE
                            : View.GONE);
                }
            });
        } else {
            // For older devices, just use show / hide instead of animations
            mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first goes back through pages visited inside the WebView and leaves the activity
        // only when there is no history left.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ButterKnife.bind(this);

        // hasExtra being true means getExtras is non-null here, so the chained call cannot fail on
        // a missing bundle.
        if (getIntent().hasExtra("extra_url")) {
            url = getIntent().getExtras().getString("extra_url");
        }

        // The WebView is hidden when each page starts and shown again on commit, or when it
        // finishes on devices below API 23, which have no commit callback, while the progress bar
        // covers the gap.
        WebViewClient pageClient = new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                setProgressVisible(false);

                if (mWebView.getVisibility() != View.VISIBLE) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                super.onPageFinished(view, loadedUrl);

                setProgressVisible(false);
                // On API 23 and above onPageCommitVisible has already shown the WebView; older
                // versions never call it, so the page is shown here instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    mWebView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageStarted(WebView view, String loadedUrl, Bitmap favicon) {
                super.onPageStarted(view, loadedUrl, favicon);

                setProgressVisible(true);

                mWebView.setVisibility(View.GONE);

            }

            // This overload exists only from API 23, so on older devices load errors do not reach
            // it. It can also fire for failed subresources, not only the main page, and it leaves
            // the WebView's visibility unchanged.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                setProgressVisible(false);
                errorTextView.setText(R.string.error_when_load_web);
                errorTextView.setVisibility(View.VISIBLE);
            }
        };

        WebChromeClient chromeClient = new WebChromeClient();

        mWebView.setWebViewClient(pageClient);
        mWebView.setWebChromeClient(chromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Without a URL there is nothing to show, so the activity closes straight away.
        if (url != null) {
            mWebView.loadUrl(url);
        } else {
            finish();
        }

    }
}
