/*
 * Shows a report's HTML description in a WebView and lets embedded video go full screen.
 * onCreateView finds the report from the "report_id" argument, reveals a blank-slate view when the
 * description is empty or null, and loads the description through ViewUtils.hackImg after
 * prefixing a style that removes page margins. Link taps leave the WebView for an external
 * ACTION_VIEW activity, and page script can call Android.showImage to open a photo full screen.
 * MyWebChromeClient uses the fragment's mCustomView field to know whether a video is already full
 * screen, and onResume and onPause are passed on to the WebView.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FragmentReportDescription extends BaseFragmentWithHeader
{

	private static final String NOTES_FILE_NAME = "notes";

	private static int mItemName = R.string.report;

	private ReportInfo mReport;

    WebView wv;
    private View mCustomView;

    WebChromeClient webChromeClient;
    Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        mActivity = getActivity();

        View view = inflater.inflate(R.layout.fragment_report_description, null);
		// The arguments must carry "report_id"; the report found for it is dereferenced without a
		// null check.
		final int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);

		String description = mReport.description;

		// Both "" and null reveal the blank slate, yet the WebView below still loads, holding only
		// the style block.
		if ("".equals(description) || description == null) {
            view.findViewById(R.id.description_blank_slate).setVisibility(View.VISIBLE);
        }

		wv = (WebView) view.findViewById(R.id.report_description);
        webChromeClient = new MyWebChromeClient();
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient()
		{

			// Any link the page navigates to is handed to the system as an ACTION_VIEW intent, and
			// returning true keeps the WebView from loading it itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
		});
        wv.setWebChromeClient(webChromeClient);
		wv.getSettings().setDefaultTextEncodingName("utf-8");

		// A null description is replaced by "" so the concatenation never yields the text "null".
		description = ViewUtils.hackImg("<style>html, body {padding:0; margin:0}</style>"+(description == null ? "" : description));

		wv.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);

		// Registered under the name "Android", so page script reaches it as
		// window.Android.showImage(path).
		wv.addJavascriptInterface(new ImageJs(getActivity()), "Android");

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Passing the fragment's lifecycle on lets the WebView pause and resume its media and
		// timers with the screen.
		wv.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		wv.onPause();
	}

    /**
     * Black full-screen backdrop for video; onTouchEvent returns true so touches the video leaves
     * unhandled never reach the views underneath.
     */
    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        private FullscreenHolder mFullscreenContainer;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is declined at once by reporting it
            // hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            mActivity.getWindow().setAttributes(attrs);
            // Low-profile mode dims the system bars and exists only from API 14 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

            // the container is rotated by 90 degrees so the video is shown in landscape
            FrameLayout decorLayout = (FrameLayout) mActivity.getWindow().getDecorView();
            int decorHeight = decorLayout.getHeight();
            int decorWidth = decorLayout.getWidth();

            mFullscreenContainer = new FullscreenHolder(mActivity);

            // The container is sized height by width and rotated about its centre, so it is
            // shifted to keep that centre on the screen's centre. For a 1080x1920 decor, X =
            // (1080-1920)/2 = -420 and Y = (1920-1080)/2 = 420, which moves the centre from
            // (960,540) to (540,960), so the rotated box covers the screen exactly.
            mFullscreenContainer.setTranslationX((decorWidth-decorHeight)/2);
            mFullscreenContainer.setTranslationY((decorHeight-decorWidth)/2);
            mFullscreenContainer.setRotation(90);
            mFullscreenContainer.addView(view, decorHeight, decorWidth);
            decorLayout.addView(mFullscreenContainer, decorHeight, decorWidth);
            mCustomView = view;
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Nothing is shown, so there is no container to remove or flags to restore.
            if (mCustomView == null) {
                return;
            }
            FrameLayout decorLayout = (FrameLayout) mActivity.getWindow().getDecorView();
		    mCustomView.setRotation(0);
            decorLayout.removeView(mFullscreenContainer);

            mFullscreenContainer = null;
            mCustomView = null;
            // The WebView is told the video has closed only after the shared state is cleared, so
            // mCustomView is null again before any new show request arrives.
            mCustomViewCallback.onCustomViewHidden();

            WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
            // Clears exactly the two flags that onShowCustomView set, leaving any other window
            // flags as they were.
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            mActivity.getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

    }

    class ImageJs {

		Context mContext;

		/** Instantiate the interface and set the context */
		ImageJs(Context c) {
			mContext = c;
		}

		/** Show the image in full screen. */
		@JavascriptInterface
		public void showImage(final String filePath) {
			// Methods exposed to JavaScript run on a WebView background thread, so the dialog is
			// posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					ViewUtils.showFullScreenPhoto(getActivity(), filePath);
				}
			});
		}
	}
}
