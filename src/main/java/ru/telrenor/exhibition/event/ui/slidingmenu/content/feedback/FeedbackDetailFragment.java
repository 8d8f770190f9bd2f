/*
 * Shows one feedback post in full: its HTML text in a WebView, the author photo and name, the
 * time, and a comment list that can be reloaded or added to through the API service. onCreateView
 * looks the post up by the "feedback_id" argument, fills the views and sorts the comments newest
 * first. Both network success callbacks replace the shared comment list in place and notify the
 * adapter. MyWebChromeClient moves embedded video into a rotated full-window holder and back. The
 * WebView is resumed and paused along with the fragment.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Feedback;
import ru.telrenor.exhibition.event.model.FeedbackComment;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FeedbackDetailFragment extends BaseItemFragment {
	private static int mItemName = R.string.item_feedback;
	Activity mActivity;
	private Feedback mFeedback;
	View noVideoLayout;
	ViewGroup videoLayout;
	private View mCustomView;
	WebView webViewContent;
	ProgressDialog mProgressDialog;
	FeedbackCommentsAdapter mCommentsAdapter;
	ImageLoader imgLoader;

	/**
	 * Always reports true; no condition is checked here.
	 */
	public static boolean isVisibleForUser() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_detail, null);
		// The caller must pass an id that findFeedbackById can resolve, because mFeedback is used
		// right away to format the date.
		int feedback_id = getArguments().getInt("feedback_id");
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity
				.getSlidingMenuActivity(getActivity());
		mFeedback = EventApplication.getInstance().getEventInfo()
				.findFeedbackById(feedback_id);
		mActivity = slidingMenuActivity;
		imgLoader = EventApplication.getInstance().getImageLoader();
		String time = String.format("%s | %s",
				Utils.formatTimeHHMM(mFeedback.getDate()),
				Utils.formatDateHumanEn(mFeedback.getDate()));

		noVideoLayout = view.findViewById(R.id.nonVideoLayout);
		videoLayout = (ViewGroup) view.findViewById(R.id.videoLayout);

		webViewContent = (WebView) view.findViewById(R.id.webViewContent);
		// JavaScript is enabled so the page's script can reach ImageJs under the name "Android",
		// for example by calling Android.showImage(...) to open a photo full screen.
		webViewContent.getSettings().setJavaScriptEnabled(true);
		webViewContent.addJavascriptInterface(new ImageJs(getActivity()),
				"Android");
		webViewContent.setWebChromeClient(new MyWebChromeClient());
		// Every link the page tries to follow is handed to another app through ACTION_VIEW.
		// Returning true stops the WebView from loading the link itself, and a link that no app
		// can handle is ignored.
		webViewContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// no app can open this link
				}
				return true;
			}
		});

		// The post text is passed through ViewUtils.hackImg before display, and the base URL lets
		// relative references in the HTML resolve.
		webViewContent.loadDataWithBaseURL("http://events.example/",
				ViewUtils.hackImg(mFeedback.getText()), "text/html", "utf-8",
				null);

		ImageView authorImage = ((ImageView) view
				.findViewById(R.id.author_photo));
		// Only an author_photo that starts with "http" is handed to the ImageLoader, with the URL
		// kept as the view's tag. A null or any other value gets the placeholder.
		authorImage.setTag(null);
		if (mFeedback.author_photo == null
				|| !mFeedback.author_photo.startsWith("http")) {
			authorImage.setImageResource(R.drawable.ic_profile_no_photo);
		} else {
			authorImage.setTag(mFeedback.author_photo);
			imgLoader.DisplayImage(mFeedback.author_photo,
					R.drawable.ic_profile_no_photo, authorImage);
		}

		((TextView) view.findViewById(R.id.time)).setText(time);

		// A null, empty or literal "null" author leaves the layout's default header. Any real name
		// shows the author block and hides the admin post and date views.
		if (mFeedback.author == null || "null".equals(mFeedback.author)
				|| mFeedback.author.length() <= 0) {
		} else {
			((TextView) view.findViewById(R.id.author_name))
					.setText(mFeedback.author);
			view.findViewById(R.id.author_title_view).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.admin_post).setVisibility(View.GONE);
			view.findViewById(R.id.admin_date).setVisibility(View.GONE);
			view.findViewById(R.id.author_separator).setVisibility(
					View.VISIBLE);
		}
		((View) view.findViewById(R.id.comments_count).getParent())
				.setVisibility(View.VISIBLE);
		((View) view.findViewById(R.id.likes_count).getParent())
				.setVisibility(View.GONE);
		((View) view.findViewById(R.id.likes_post_button).getParent())
				.setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.comments_count))
				.setText(getString(R.string.comments_count,
						String.valueOf(mFeedback.comments_count)));

		// One non-cancelable dialog is reused for every request and is dismissed by both the
		// success and failure callbacks.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.news_sending_request));
		ListView commentsList = (ListView) view
				.findViewById(R.id.comments_list);
		// Comments are ordered newest first, because comparing rhs to lhs reverses the natural
		// date order.
		Collections.sort(mFeedback.comments, new Comparator<FeedbackComment>() {

			@Override
			public int compare(FeedbackComment lhs, FeedbackComment rhs) {
				return rhs.date.compareTo(lhs.date);
			}
		});
		// The adapter is given mFeedback.comments itself, so a later in-place clear and addAll on
		// that list, followed by notifyDataSetChanged, refreshes the ListView.
		mCommentsAdapter = new FeedbackCommentsAdapter(getActivity(),
				mFeedback.comments);
		commentsList.setAdapter(mCommentsAdapter);

		// Tapping the counter reloads the comments from the server and, on success, swaps the main
		// panel for the comments panel.
		view.findViewById(R.id.comments_count).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								// The reply's "data" object supplies both the new count and a
								// fresh Feedback whose sorted comments replace the current ones.
								mFeedback.comments_count = response.data
										.optJSONObject("data").optInt(
												"comments_count");
								Feedback nextFeedback = new Feedback(
										response.data.optJSONObject("data")
												.toString());
								mFeedback.comments.clear();
								Collections.sort(nextFeedback.comments,
										new Comparator<FeedbackComment>() {

											@Override
											public int compare(
													FeedbackComment lhs,
													FeedbackComment rhs) {
												return rhs.date
														.compareTo(lhs.date);
											}
										});
								mFeedback.comments.addAll(nextFeedback.comments);
								mCommentsAdapter.notifyDataSetChanged();
								// the user may have left the screen before the answer came
								if (getView() == null) {
									return;
								}
								getView().findViewById(R.id.mainWrapper)
										.setVisibility(View.GONE);
								getView().findViewById(R.id.commentsWrapper)
										.setVisibility(View.VISIBLE);
								((TextView) getView().findViewById(
										R.id.comments_count))
										.setText(getString(
												R.string.comments_count,
												String.valueOf(mFeedback.comments_count)));
							}
						};

						ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								if (getActivity() == null) {
									return;
								}
								ViewUtils
										.createToastDialog(
												getActivity(),
												getString(R.string.news_request_failed),
												Toast.LENGTH_LONG).show();
							}
						};

						// The dialog is shown before the request starts, so it blocks input until
						// one of the callbacks dismisses it.
						mProgressDialog.show();
						getApiService().getFeedbackComments(mFeedback.id,
								okRunnable, failRunnable);
					}
				});

		view.findViewById(R.id.close_comments).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closing reverses the panel switch made after a successful reload.
						getView().findViewById(R.id.mainWrapper).setVisibility(
								View.VISIBLE);
						getView().findViewById(R.id.commentsWrapper)
								.setVisibility(View.GONE);
					}
				});

		view.findViewById(R.id.add_comment).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is given a reference to this fragment.
						AddCommentDialog addCommentDialog = new AddCommentDialog(
								getActivity());
						addCommentDialog.detailFragment = FeedbackDetailFragment.this;
						addCommentDialog.show();
					}
				});
		return view;
	}

	/**
	 * A black full-window container for the video. Returning true from onTouchEvent consumes
	 * touches its children leave unhandled, so they do not reach the views underneath.
	 */
	static class FullscreenHolder extends FrameLayout {

		public FullscreenHolder(Context ctx) {
			super(ctx);
			setBackgroundColor(ctx.getResources().getColor(
					android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}

	}

	/**
	 * Keeps at most one custom view at a time in the fragment's mCustomView. The callback and
	 * container fields are set only while that view is shown.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private CustomViewCallback mCustomViewCallback;
		private int mOriginalOrientation;
		private FullscreenHolder mFullscreenContainer;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while a view is already shown is refused at once by telling its
			// callback that the view is hidden.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			WindowManager.LayoutParams attrs = mActivity.getWindow()
					.getAttributes();
			// The screen stays on and the status bar is hidden while the video shows;
			// onHideCustomView clears the same flags.
			attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mActivity.getWindow().setAttributes(attrs);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mActivity.getWindow()
						.getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}

			// Show the video over the whole window, rotated to landscape
			FrameLayout decor = (FrameLayout) mActivity.getWindow()
					.getDecorView();
			// The holder is sized with height and width swapped, rotated 90 degrees around its
			// center, then shifted onto the decor's center. For a 1080x1920 decor, the holder is
			// 1920x1080. It is shifted by (1080-1920)/2 = -420 on x and (1920-1080)/2 = 420 on y,
			// so its center moves from (960,540) to (540,960). After rotation it covers the whole
			// 1080x1920 window.
			int decorH = decor.getHeight();
			int decorW = decor.getWidth();
			mFullscreenContainer = new FullscreenHolder(mActivity);
			mFullscreenContainer.setTranslationX((decorW - decorH) / 2);
			mFullscreenContainer.setTranslationY((decorH - decorW) / 2);
			mFullscreenContainer.setRotation(90);
			mFullscreenContainer.addView(view, decorH, decorW);
			decor.addView(mFullscreenContainer, decorH, decorW);
			mCustomView = view;
			mCustomViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			// No custom view is shown, so there is nothing to undo.
			if (mCustomView == null) {
				return;
			} else {
				FrameLayout decor = (FrameLayout) mActivity.getWindow()
						.getDecorView();
				mCustomView.setRotation(0);
				decor.removeView(mFullscreenContainer);
				mFullscreenContainer = null;
				// Clearing mCustomView lets the next onShowCustomView go through.
				mCustomView = null;
				mCustomViewCallback.onCustomViewHidden();
				WindowManager.LayoutParams attrs = mActivity.getWindow()
						.getAttributes();
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				mActivity.getWindow().setAttributes(attrs);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Show the status bar and the navigation bar
					mActivity.getWindow()
							.getDecorView()
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		// The header title comes straight from the "subtitle" argument.
		return getArguments().getString("subtitle");
	}

	@Override
	public View getTopRightView(Activity activity) {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView follows the fragment's resume and pause, so the page's extra processing runs
		// only while the fragment is resumed.
		webViewContent.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		webViewContent.onPause();
	}

	class ImageJs {
		Context mContext;

		ImageJs(Context c) {
			mContext = c;
		}

		/**
		 * JavaScript interface calls arrive off the UI thread, so the full-screen photo is opened
		 * through runOnUiThread with the string the script passed.
		 */
		@JavascriptInterface
		public void showImage(String image) {
			final String filePath = image;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ViewUtils.showFullScreenPhoto(getActivity(), filePath);
				}
			});
		}
	}

	/**
	 * Rows read comments through ArrayAdapter's getItem, that is, from the list handed to the
	 * constructor.
	 */
	class FeedbackCommentsAdapter extends ArrayAdapter<FeedbackComment> {

		List<FeedbackComment> mList = new ArrayList<FeedbackComment>();
		final int GRAY_COLOR = Color.rgb(132, 134, 136);

		public FeedbackCommentsAdapter(Context context,
				ArrayList<FeedbackComment> comments) {
			super(context, R.layout.list_item_news, comments);
			this.mList = comments;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// Rows are recycled, so every field, including the avatar's tag and image, is set
			// again for each position.
			if (convertView != null) {
				view = convertView;
			} else {
				view = View.inflate(getContext(), R.layout.news_message_item,
						null);
			}

			FeedbackComment comment = getItem(position);

			((TextView) view.findViewById(R.id.chat_message_user))
					.setText(comment.author);
			((TextView) view.findViewById(R.id.chat_message_date))
					.setText(comment.getFormattedDate());
			((TextView) view.findViewById(R.id.chat_message_text))
					.setText(comment.text);

			view.findViewById(R.id.chat_message_avatar).setVisibility(
					View.VISIBLE);
			ImageView authorImage = ((ImageView) view
					.findViewById(R.id.chat_message_avatar));
			authorImage.setTag(null);
			if (comment.author_photo == null
					|| !comment.author_photo.startsWith("http")) {
				authorImage.setImageResource(R.drawable.ic_profile_no_photo);
			} else {
				authorImage.setTag(comment.author_photo);
				imgLoader.DisplayImage(comment.author_photo,
						R.drawable.ic_profile_no_photo, authorImage);
			}
			return view;
		}
	}

	/**
	 * Sends the text as a new comment and, on success, replaces the shown comments and count with
	 * those in the server's reply. Unlike the counter tap, it does not switch panels.
	 */
	public void postComment(String text) {
		ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				mFeedback.comments_count = response.data.optJSONObject("data")
						.optInt("comments_count");
				Feedback nextFeedback = new Feedback(response.data
						.optJSONObject("data").toString());
				Collections.sort(nextFeedback.comments,
						new Comparator<FeedbackComment>() {

							@Override
							public int compare(FeedbackComment lhs,
									FeedbackComment rhs) {
								return rhs.date.compareTo(lhs.date);
							}
						});
				mFeedback.comments.clear();
				mFeedback.comments.addAll(nextFeedback.comments);
				mCommentsAdapter.notifyDataSetChanged();
				// the user may have left the screen before the answer came
				if (getView() == null) {
					return;
				}
				((TextView) getView().findViewById(R.id.comments_count))
						.setText(getString(R.string.comments_count,
								String.valueOf(mFeedback.comments_count)));
			}
		};

		ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				if (getActivity() == null) {
					return;
				}
				ViewUtils
						.createToastDialog(getActivity(),
								getString(R.string.news_request_failed),
								Toast.LENGTH_LONG).show();
			}
		};
		mProgressDialog.show();
		getApiService().postFeedbackComment(mFeedback.id, text, okRunnable,
				failRunnable);
	}
}
