/*
 * Shows one news item, chosen by the "news_id" argument. The item is marked read in memory and in
 * the database, and its HTML body is rendered in a WebView that has a script bridge for opening
 * images and a chrome client for fullscreen video. The header, the like and comment counts and the
 * buttons all read from the shared mNews object. Each network action shows the single progress
 * dialog before the request, and both its success and failure callbacks dismiss it. Success
 * callbacks update mNews first and touch views only if the fragment still has a view. Comments are
 * kept newest-first in mNews.comments, the same list the adapter displays, so every refresh clears
 * and refills that list in place.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.model.NewsComment;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class NewsDatailFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_news;
	
	/**
	 * Static so callers can check the event's news visibility setting without creating the
	 * fragment.
	 */
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getNews();
	}
	
	/**
	 * Assigned in onCreateView and again in getTopRightView, both from the same "news_id" argument
	 * lookup.
	 */
	private News mNews;
	NewsCommentsAdapter mCommentsAdapter;
	ProgressDialog mProgressDialog;
	
	ImageLoader imgLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_detail, null);
		
		// Bundle.getInt returns 0 when the key is absent, so callers must always put "news_id"
		// into the arguments.
		int news_id = getArguments().getInt("news_id");
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());

		mNews = EventApplication.getInstance().getEventInfo().findNewsById(news_id);
		// The read flag is set on the in-memory object and stored in the database, and then the
		// activity is told its data changed.
		mNews.is_read = true;
		DbHelper.markNewsRead(slidingMenuActivity, news_id);
		slidingMenuActivity.notifyDatasetChanged();
		// The chrome client uses this activity to change window flags and the decor view during
		// fullscreen video.
		mActivity = slidingMenuActivity;

		imgLoader = EventApplication.getInstance().getImageLoader();

		// The same string fills both the time view and, for posts without an author, the
		// admin_date view.
		String dateTime = String.format("%s | %s", Utils.formatTimeHHMM(mNews.getDate()), Utils.formatDateHumanEn(mNews.getDate()));

		noVideoLayout = view.findViewById(R.id.nonVideoLayout);
		videoLayout = (ViewGroup) view.findViewById(R.id.videoLayout);
		webViewContent = (WebView) view.findViewById(R.id.webViewContent);
		webViewContent.getSettings().setJavaScriptEnabled(true);
		// Exposes ImageJs to page scripts as the global object "Android", so the HTML can call
		// Android.showImage(path).
		webViewContent.addJavascriptInterface(new ImageJs(getActivity()), "Android");
		webViewContent.setWebChromeClient(new MyWebChromeClient());

		// Links inside the news text are opened in an external app
		webViewContent.setWebViewClient(new WebViewClient() {
			// Returning true always stops the WebView from navigating itself. Clearing the
			// component and selector leaves the choice of handler to normal resolution among
			// browsable apps. NEW_TASK starts that app in its own task.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app can open this link
				}
				// Even when no app can open the link, true is returned so the WebView keeps
				// showing the news text.
				return true;
			}
		});
		// The base URL lets relative references in the HTML resolve against it instead of failing
		// as plain data content.
		webViewContent.loadDataWithBaseURL("http://news.example/", ViewUtils.hackImg(mNews.getText()), "text/html", "utf-8", null);
		
		ImageView image = (ImageView)view.findViewById(R.id.author_photo);
		News news = mNews;
		// The tag is cleared and then set to the URL being displayed. Values that do not start
		// with "http" fall back to the placeholder picture.
		image.setTag(null);
		if (news.author_photo != null && news.author_photo.startsWith("http")) {
			image.setTag(news.author_photo);
			imgLoader.DisplayImage(news.author_photo, R.drawable.ic_profile_no_photo, image);
		} else {
			image.setImageResource(R.drawable.ic_profile_no_photo);
		}
		
		if (news.author_contact != null) {
			// Copied to a final local so the click listener can capture it.
			final int contact_id = news.author_contact.id; 
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingMenuActivity context = (SlidingMenuActivity) getContext();
					Bundle args = new Bundle();
					args.putInt("user_id", contact_id);
					// not using url here, just using args
					Fragment expertDetailFragment = new ProfileFragment();
	
					SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getContext());
					if (slidingMenuActivity != null && expertDetailFragment != null) {
						expertDetailFragment.setArguments(args);
						slidingMenuActivity.putContentOnTop(expertDetailFragment);
					}
				}
			});
		}
		
		((TextView)view.findViewById(R.id.time)).setText(dateTime);

		// An author that is null, empty or the literal text "null" is treated as absent. The
		// author row is then hidden, and the title and date go into the admin_post and admin_date
		// views.
		if (news.author == null || "null".equals(news.author) || news.author.length() <= 0) {
			
			view.findViewById(R.id.author_title_view).setVisibility(View.GONE);
			view.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
			view.findViewById(R.id.admin_date).setVisibility(View.VISIBLE);
			view.findViewById(R.id.author_separator).setVisibility(View.GONE);
			
			((TextView)view.findViewById(R.id.admin_post)).setText(news.getTitle());
			((TextView)view.findViewById(R.id.admin_date)).setText(dateTime);
		} else {
			((TextView)view.findViewById(R.id.author_name)).setText(news.author);
			view.findViewById(R.id.author_title_view).setVisibility(View.VISIBLE);
			// A subtitle is shown only for admin posts that have a real one, using the same
			// "null"-text check as the author.
			if (news.is_admin && news.subtitle != null && !"null".equals(news.subtitle) && news.subtitle.length() > 0) {
				view.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.admin_post)).setText(news.subtitle);
			} else {
				view.findViewById(R.id.admin_post).setVisibility(View.GONE);
			}
			view.findViewById(R.id.admin_date).setVisibility(View.GONE);

			view.findViewById(R.id.author_separator).setVisibility(View.VISIBLE);
		}
		
		// Visibility is set on the parent of each count view, so the whole like or comment row,
		// including its buttons, is shown or hidden together.
		if (mNews.comments_allowed) {
			((View)view.findViewById(R.id.comments_count).getParent()).setVisibility(View.VISIBLE);
		} else {
			((View)view.findViewById(R.id.comments_count).getParent()).setVisibility(View.GONE);
		}
		
		if (mNews.likes_allowed) {
			((View)view.findViewById(R.id.likes_count).getParent()).setVisibility(View.VISIBLE);
		} else {
			((View)view.findViewById(R.id.likes_count).getParent()).setVisibility(View.GONE);
		}

		((TextView)view.findViewById(R.id.comments_count)).setText(getString(R.string.comments_count, String.valueOf(mNews.comments_count)));
		((TextView)view.findViewById(R.id.likes_count)).setText(getString(R.string.likes_count, String.valueOf(mNews.likes_count)));

		View parentLikes = (View)view.findViewById(R.id.likes_post_button).getParent();
		// The row background marks whether the current user has already liked this post. The like
		// callback repeats the same choice.
		if (mNews.me_liked) {
			parentLikes.setBackgroundResource(R.color.specific_blue);
		} else {
			parentLikes.setBackgroundResource(R.color.report_tab_bg);
		}
				
		// Progress dialog
		mProgressDialog = new ProgressDialog(getActivity());
		// One non-cancelable dialog is shared by all requests, so the user waits until a callback
		// dismisses it.
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.news_sending_request));

		ListView commentsList = (ListView) view.findViewById(R.id.comments_list);
		// Sorts in place, newest first: for dates t1 < t2, compare(t1, t2) returns
		// t2.compareTo(t1) > 0, so t1 is placed after t2. The adapter gets this same list.
		Collections.sort(mNews.comments, new Comparator<NewsComment>() {
			@Override
			public int compare(NewsComment n1, NewsComment n2) {
				return n2.date.compareTo(n1.date);
			}
		});
		mCommentsAdapter = new NewsCommentsAdapter(getActivity(), mNews.comments);
		commentsList.setAdapter(mCommentsAdapter);
		
		view.findViewById(R.id.likes_post_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guests get the login prompt. Other users can like only when the event allows
				// news likes, and otherwise the tap does nothing.
				if (getUserInfo().me.isGuest()) {
					showGuestLoginPrompt();
				} else if (getEventInfo().contentVisibility.getNewsLike()){ 
					ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							// Both values come from the "data" object of the response. optInt and
							// optBoolean give 0 or false when a key is missing.
							mNews.likes_count = response.data.optJSONObject("data").optInt("likes_count");
							mNews.me_liked = response.data.optJSONObject("data").optBoolean("me_liked");
							// the user may have left the screen before the answer came
							if (getView() == null) {
								return;
							}
							((TextView)getView().findViewById(R.id.likes_count)).setText(getString(R.string.likes_count, String.valueOf(mNews.likes_count)));

							View parentLikes = (View)getView().findViewById(R.id.likes_post_button).getParent();
							if (mNews.me_liked) {
								parentLikes.setBackgroundResource(R.color.specific_blue);
							} else {
								parentLikes.setBackgroundResource(R.color.report_tab_bg);
							}
						}
					};
					ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							// Without an activity there is nothing to show a toast on, but the
							// dialog has already been dismissed.
							if (getActivity() == null) {
								return;
							}
							ViewUtils.createToastDialog(getActivity(), getString(R.string.news_request_failed), Toast.LENGTH_LONG).show();
						}
					};
					// Shown just before the request so that either callback can dismiss it.
					mProgressDialog.show();
					getApiService().postNewsLike(mNews.id, okRunnable, failRunnable);
				}
			}
		});
		
		// Opens the likers list, passing the id and the current count.
		view.findViewById(R.id.likes_count).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				Bundle args = new Bundle();
				args.putInt("news_id", mNews.id);
				args.putInt("like_count", mNews.likes_count);
				Fragment likersFragment = new NewsLikersFragment();

				SlidingMenuActivity slidingMenuActivity
					= SlidingMenuActivity.getSlidingMenuActivity(getContext());
				if (slidingMenuActivity != null && likersFragment != null) {
					likersFragment.setArguments(args);
					slidingMenuActivity.putContentOnTop(likersFragment);
				}			
			}
		});
		
		// Tapping the comment count fetches fresh comments and switches to the comments panel only
		// after the request succeeds.
		view.findViewById(R.id.comments_count).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						mNews.comments_count = response.data.optJSONObject("data").optInt("comments_count");
						// The response "data" is parsed as a whole News only to read its comments.
						// Apart from the count, nothing else is copied into mNews.
						News updated = new News(response.data.optJSONObject("data").toString());
						// Clearing and refilling keeps the same list object the adapter holds, so
						// notifyDataSetChanged shows the new rows.
						mNews.comments.clear();
						Collections.sort(updated.comments, new Comparator<NewsComment>() {
							@Override
							public int compare(NewsComment n1, NewsComment n2) {
								return n2.date.compareTo(n1.date);
							}
						});
						mNews.comments.addAll(updated.comments);
						mCommentsAdapter.notifyDataSetChanged();
						// the user may have left the screen before the answer came
						if (getView() == null) {
							return;
						}
						
						// The main panel and the comments panel share this screen and are switched
						// by visibility.
						getView().findViewById(R.id.mainWrapper).setVisibility(View.GONE);
						getView().findViewById(R.id.commentsWrapper).setVisibility(View.VISIBLE);
						((TextView)getView().findViewById(R.id.comments_count)).setText(getString(R.string.comments_count, String.valueOf(mNews.comments_count)));
					}
				};
				ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						if (getActivity() == null) {
							return;
						}
						ViewUtils.createToastDialog(getActivity(), getString(R.string.news_request_failed), Toast.LENGTH_LONG).show();
					}
				};
				mProgressDialog.show();
				getApiService().getNewsComments(mNews.id, okRunnable, failRunnable);
			}
		});
		// Returns to the main panel without any request.
		view.findViewById(R.id.close_comments).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getView().findViewById(R.id.mainWrapper).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.commentsWrapper).setVisibility(View.GONE);
			}
		});
		view.findViewById(R.id.add_comment).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddCommentDialog dialog = new AddCommentDialog(getActivity());
				dialog.detailFragment = NewsDatailFragment.this;
				dialog.show();
			}
		});
		
		// Only the add button is hidden. The comments panel can still be opened and read.
		if (!getEventInfo().contentVisibility.getNewsComment()) {
			view.findViewById(R.id.add_comment).setVisibility(View.GONE);
		}
		
		return view;
	}
 
	/**
	 * Set in onCreateView. onResume and onPause use webViewContent, and the chrome client uses
	 * mActivity.
	 */
	Activity mActivity;
	View noVideoLayout;
	ViewGroup videoLayout;
	WebView webViewContent;

	/**
	 * Black layer for fullscreen video. Returning true from onTouchEvent consumes touches so they
	 * do not reach the views beneath it.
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

	/**
	 * Non-null only while a fullscreen video view is attached. It guards against showing twice and
	 * makes hiding a no-op when nothing is shown.
	 */
	private View mCustomView;
	
	
	class ImageJs
	{
		Context	mContext;
		
		// Instantiate the interface and set the context 
		ImageJs(Context c) {
			mContext = c;
		}

		// Provide a JavaScript-callable method that you can call from
		// JavaScript and execute in the app.
		@JavascriptInterface
		public void showImage(String filePath) {
			final String file = filePath;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewUtils.showFullScreenPhoto(getActivity(), file);
				}
			});
		}
	}
	
	/**
	 * Hosts HTML5 video fullscreen by attaching the video view to the decor view and restoring the
	 * window afterwards.
	 */
	private class MyWebChromeClient extends WebChromeClient {

		private WebChromeClient.CustomViewCallback mCustomViewCallback;
		private FullscreenHolder mFullscreenContainer;
		private int mOriginalOrientation;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second show request while one is active is refused by reporting it as hidden at
			// once.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			// Fullscreen plus keep-screen-on for playback. From API 14 the system bars are dimmed
			// as well.
			final WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();  
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			mActivity.getWindow().setAttributes(attrs);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    		               		
				mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}

			// The fullscreen video is shown rotated by 90 degrees over the decor view
			FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();   		
			int decorH = decor.getHeight();
			int decorW = decor.getWidth();

			mFullscreenContainer = new FullscreenHolder(mActivity);   		
			// The container is sized decorH wide and decorW tall, then rotated about its centre.
			// For a 1080x1920 decor, X shifts by (1080-1920)/2 = -420 and Y by +420, which moves
			// the centre from (960,540) to (540,960), the decor's centre. Integer division drops a
			// half pixel when the difference is odd.
			mFullscreenContainer.setTranslationX((decorW - decorH)/2);
			mFullscreenContainer.setTranslationY((decorH - decorW)/2);
			mFullscreenContainer.setRotation(90.0f);
			mFullscreenContainer.addView(view, decorH, decorW);
			decor.addView(mFullscreenContainer, decorH, decorW);			
			// Kept so onHideCustomView can undo the changes and notify WebView.
			mCustomView = view;
			mCustomViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView == null) {
				return;
			}
			FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
			// Undoes the show steps in reverse: detach the container, clear the state, tell
			// WebView the view is hidden, then restore the window flags and system UI.
			mCustomView.setRotation(0.0f);
			decor.removeView(mFullscreenContainer);
			mFullscreenContainer = null;
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
			final WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();  
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			mActivity.getWindow().setAttributes(attrs);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    		               		
				mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}
	
	@Override
	public String getHeaderTitle(Activity activity) {
		return activity.getString(R.string.item_news);
	}

	/**
	 * Shown when a guest taps like. The dialog gets a reference back to this fragment.
	 */
	void showGuestLoginPrompt() {
		LoginToLikeDialog dialog = new LoginToLikeDialog(getActivity());
		dialog.detailFragment = this;
		dialog.show();
	}
	
	@Override
	public View getTopRightView(final Activity activity) {
		// Looks the news up again from the arguments instead of relying on onCreateView having
		// run. If the news is not found, null is returned.
		int id = getArguments().getInt("news_id");
		mNews = EventApplication.getInstance().getEventInfo().findNewsById(id);
		View v = null;
		// Only the author of the news gets the edit button
		if (mNews != null && mNews.author_contact != null && mNews.author_contact.id == getUserInfo().me.id) {
			v = activity.getLayoutInflater().inflate(R.layout.news_share_icon, null);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment f = new NewsComposeFragment();
					
					SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
					slidingMenuActivity.notifyDatasetChanged();
					
					Bundle args = new Bundle();
					// The compose screen gets the news id, which lets it work on this item.
					args.putInt("news_id", mNews.id);
					
					// not using url here, just using args
					if (slidingMenuActivity != null && f != null) {
						f.setArguments(args);
						slidingMenuActivity.replaceContentOnTop(f);
					}
				}
			});
		}
		
		return v;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Forwards the fragment lifecycle to the WebView so page activity and media pause while
		// the fragment is not shown.
		webViewContent.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		webViewContent.onPause();
	}
	
	/**
	 * Shows comment rows. Its backing list is mNews.comments, so changes to the model show up
	 * after notifyDataSetChanged.
	 */
	class NewsCommentsAdapter extends ArrayAdapter<NewsComment> {

		List<NewsComment> mList = new ArrayList<NewsComment>();
		
		final int GRAY_COLOR = Color.rgb(132, 134, 136);

		public NewsCommentsAdapter(Context context, ArrayList<NewsComment> comments) {
			// The same list is passed to the ArrayAdapter, so getItem reads directly from
			// mNews.comments.
			super(context, R.layout.list_item_news, comments);
			mList = comments;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			// Reuses recycled rows. Every field below is reset because a reused row still holds
			// data from an earlier comment.
			if (convertView == null) {
				view = View.inflate(getContext(), R.layout.news_message_item, null);
			} else {
				view = convertView;
			}
			
			NewsComment comment = getItem(position);
			
			((TextView)view.findViewById(R.id.chat_message_user)).setText(comment.author);
			((TextView)view.findViewById(R.id.chat_message_date)).setText(comment.getFormattedDate());
			((TextView)view.findViewById(R.id.chat_message_text)).setText(comment.text);
			
			view.findViewById(R.id.chat_message_avatar).setVisibility(View.VISIBLE);
			
			final ImageView image = (ImageView)view.findViewById(R.id.chat_message_avatar);
			// The tag is cleared so a recycled row does not keep the previous author's photo URL.
			// Photos that do not start with "http" use the placeholder.
			image.setTag(null);
			if (comment.author_photo != null && comment.author_photo.startsWith("http")) {
				image.setTag(comment.author_photo);
				imgLoader.DisplayImage(comment.author_photo, R.drawable.ic_profile_no_photo, image);
			} else {
				image.setImageResource(R.drawable.ic_profile_no_photo);
			}
			
			if (comment.author_contact != null) {
				final int contact_id = comment.author_contact.id; 
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SlidingMenuActivity context = (SlidingMenuActivity) getContext();
						Bundle args = new Bundle();
						args.putInt("user_id", contact_id);
						// not using url here, just using args
						Fragment expertDetailFragment = new ProfileFragment();

						SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getContext());
						if (slidingMenuActivity != null && expertDetailFragment != null) {
							expertDetailFragment.setArguments(args);
							slidingMenuActivity.putContentOnTop(expertDetailFragment);
						}
					}
				});
			} else {
				// a recycled row may still carry the listener of another author
				image.setOnClickListener(null);
			}
			
			return view;
		}
		
	}

	/**
	 * Public entry for posting a comment's text. On success it replaces the comment list and count
	 * from the response, like the comment refresh, but stays on the current panel. Here the
	 * comments are sorted before the list is cleared.
	 */
	public void postComment(String comment) {
		ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				mNews.comments_count = response.data.optJSONObject("data").optInt("comments_count");
				News updated = new News(response.data.optJSONObject("data").toString());
				Collections.sort(updated.comments, new Comparator<NewsComment>() {
					@Override
					public int compare(NewsComment n1, NewsComment n2) {
						return n2.date.compareTo(n1.date);
					}
				});
				mNews.comments.clear();
				mNews.comments.addAll(updated.comments);
				mCommentsAdapter.notifyDataSetChanged();
				// the user may have left the screen before the answer came
				if (getView() == null) {
					return;
				}
				((TextView)getView().findViewById(R.id.comments_count)).setText(getString(R.string.comments_count, String.valueOf(mNews.comments_count)));
			}
		};
		ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				if (getActivity() == null) {
					return;
				}
				ViewUtils.createToastDialog(getActivity(), getString(R.string.news_request_failed), Toast.LENGTH_LONG).show();
			}
		};
		// Shown before the request, and dismissed by whichever callback runs.
		mProgressDialog.show();
		getApiService().postNewsComment(mNews.id, comment, okRunnable, failRunnable);
		
	}
}
