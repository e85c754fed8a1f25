/*
 * Shows the bundled third-party license HTML asset in a WebView. onCreate inflates the layout,
 * sets the title, configures the WebView for zooming, a wide viewport and always-visible
 * scrollbars, and then calls loadHtml. loadHtml reads the asset as UTF-8 and passes the whole text
 * to the WebView in a single call.
 */
package com.torleza.vertilincres.residences.app.license;

import android.os.Bundle;
import android.webkit.WebView;

import com.torleza.vertilincres.residences.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseActivity.class);

    /**
     * The asset is read completely before loading, so the WebView gets either the whole document
     * or nothing; a read failure is logged only at debug level and the page stays blank.
     */
    private void loadHtml(WebView webview) {
        InputStreamReader is = null;
        BufferedReader reader = null;
        try {
            is = new InputStreamReader(
                    getAssets().open("license/third_party_licenses.html"),
                    Charset.forName("UTF-8"));
            reader = new BufferedReader(is);

            StringBuilder buf = new StringBuilder();
            String str = null;
            while ((str = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back to keep the text's line
                // structure.
                buf.append(str).append('\n');
            }
            // With a null base URL the page has no origin of its own for resolving relative
            // references.
            webview.loadDataWithBaseURL(null, buf.toString(),
                    "text/html", "utf-8", null);

        } catch (IOException e) {
                LOGGER.debug("Exception while reading the third_party_license file.");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOGGER.info("Failed to close input stream.");
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.info("Failed to close reader");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licenseview);

        this.setTitle(R.string.third_party_privacy_title);

        WebView webview = (WebView) this.findViewById(R.id.license_txt);

        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
        webview.getSettings().setBuiltInZoomControls(true);

        loadHtml(webview);
    }
}
