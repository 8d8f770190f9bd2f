/*
 * Renders the event's about page in a WebView, followed by the app version line and that version's
 * release notes; tapped links open outside the app. Its menu entry is shown only when the event's
 * content visibility enables the about page.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ReleaseNotes;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Shows info about application in a sliding panel (a tab item)
 */
public class AboutAppFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_about;
    private static int mItemIcon = R.drawable.ic_menu_about;
    private static int mItemIconSmall = R.drawable.ic_menu_about_small;

    public static boolean isVisibleForUser(){
        return getEventInfo().contentVisibility.getAboutPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.slidingmenu_about, null);

        String about_html = getEventInfo().about_page;
        // The app's version and the release notes of that version follow the about text.
        String version = EventApplication.getInstance().getVersionName();
        ReleaseNotes notes = getEventInfo().findNotes(version);
        // A null about_page becomes an empty string and missing notes add nothing. Version "1.2"
        // with no notes therefore yields just "<p>", the formatted app_version text and "</p>".
        about_html = (about_html == null ? "" : about_html) + "<p>" + getString(R.string.app_version, version) + "</p>"
                + (notes == null ? "" : notes.description);

        WebView webViewContent = (WebView) out.findViewById(R.id.webViewContent);
        webViewContent.getSettings().setJavaScriptEnabled(true);
        webViewContent.setWebViewClient(new CustomWebViewClient());

        webViewContent.loadDataWithBaseURL(null, ViewUtils.hackImg(about_html), "text/html", "utf-8", null);

        return out;
    }

    /**
     * Returning true stops the WebView from navigating itself. Every tapped link is instead sent
     * as an ACTION_VIEW intent to whatever app handles the URL.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }
    }
}
