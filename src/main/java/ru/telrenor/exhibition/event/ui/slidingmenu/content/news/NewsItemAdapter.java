/*
 * Renders each news item as a list row, reading items from mList, which the constructor or setNews
 * supplies. Recycled rows keep their old state, so getView sets every color, visibility and click
 * listener again on each call. An item with no author takes an admin-post layout and returns
 * early; other items show the author name and, for admins, an optional subtitle. The avatar loads
 * through the application's shared image loader when its value starts with "http", and tapping it
 * opens that author's profile.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Rows come from mList, not from the list ArrayAdapter holds internally; getCount, getView and
 * getItem all read mList.
 */
public class NewsItemAdapter extends ArrayAdapter<News> {    
    /**
     * Holds the caller's list by reference, so the caller's later changes show up on the next
     * notifyDataSetChanged.
     */
    List<News> mList = new ArrayList<News>();
	ImageLoader imgLoader = null;

	final int GRAY_COLOR = Color.rgb(0x84, 0x86, 0x88);

	public NewsItemAdapter(Context context, ArrayList<News> newsList) {
		super(context, R.layout.list_item_news, newsList);
		mList = newsList;
		// Taken from the application singleton, so every adapter instance uses the same loader.
		imgLoader = EventApplication.getInstance().getImageLoader();
	}

	/**
	 * Swaps the reference without copying; notifyDataSetChanged makes the ListView call getCount
	 * and getView again against the new list.
	 */
	public void setNews(ArrayList<News> update) {
		mList = update;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A reused row still shows the previous item's state, which is why each branch below sets
		// its views explicitly.
		if (convertView != null) {
			view = convertView;
		} else {
			view = View.inflate(getContext(), R.layout.list_item_news, null);
		}
		final News news = mList.get(position);

		// Puts the time first and the date second, both from the same date, joined by " | ". The
		// same string is reused for admin_date in the admin layout.
		String dateTime = String.format("%s | %s", 
				Utils.formatTimeHHMM(news.getDate()), 
				Utils.formatDateHumanEn(news.getDate()));
		
		TextView timeView = (TextView) view.findViewById(R.id.time);
		timeView.setText(dateTime);
		
		// Unread items get the red time text and read ones get black, set both ways because of row
		// reuse.
		if (!news.is_read)
		{
			timeView.setTextColor(timeView.getResources().getColor(R.color.specific_red));
		} else {
			timeView.setTextColor(Color.BLACK);
		}
		
		if (news.me_liked) {
			
		}
		
		TextView titleView = ((TextView) view.findViewById(R.id.title));
		titleView.setText(news.getExtract());

		// Hidden only when comments are disallowed and the count is zero or less, so an item that
		// disallows comments but already has some still shows them. INVISIBLE keeps the view's
		// space, so the layout does not shift.
		if (!news.comments_allowed && news.comments_count <= 0) {
			view.findViewById(R.id.comments_count).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.comments_count).setVisibility(View.VISIBLE);
		}

		TextView likesCount = ((TextView) view.findViewById(R.id.likes_count));
		// Same rule as the comment count: disallowed likes with a count above zero stay visible.
		if (!news.likes_allowed && news.likes_count <= 0) {
			likesCount.setVisibility(View.INVISIBLE);
		} else {
			likesCount.setVisibility(View.VISIBLE);
		}
		
		((TextView) view.findViewById(R.id.comments_count)).setText(getContext().getString(R.string.comments_count, String.valueOf(news.comments_count)));

		likesCount.setText(getContext().getString(R.string.likes_count, String.valueOf(news.likes_count)));
		if (news.me_liked) {
			likesCount.setTextColor(view.getResources().getColor(R.color.specific_blue));
		} else {
			likesCount.setTextColor(view.getResources().getColor(R.color.text_time_place));
		}

		ImageView image = (ImageView) view.findViewById(R.id.author_photo);
		
		// Cleared first, so a reused row whose new item has no usable photo does not keep the
		// previous URL as its tag.
		image.setTag(null);
		
		// Only values starting with "http" (which includes "https") are loaded. Anything else,
		// null included, shows the placeholder directly.
		if (news.author_photo != null && news.author_photo.startsWith("http")) {
			image.setTag(news.author_photo);
			imgLoader.DisplayImage(news.author_photo, R.drawable.ic_profile_no_photo, image);
			
		} else {
			image.setImageResource(R.drawable.ic_profile_no_photo);
		}

		if (news.author_contact != null) {
			
			// Copied into a final local so the anonymous listener captures this row's id, not a
			// value from a later bind.
			final int contact_id = news.author_contact.id;
			
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					SlidingMenuActivity context = ((SlidingMenuActivity) getContext());
					Bundle args = new Bundle();
					// ProfileFragment receives the author's id under the "user_id" key.
					args.putInt("user_id", contact_id);

					Fragment expertDetailFragment = new ProfileFragment();

			        SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(
			        		getContext());
					if (slidingMenuActivity != null && expertDetailFragment != null) {
						expertDetailFragment.setArguments(args);
						slidingMenuActivity.putContentOnTop(expertDetailFragment);
					}

				}
			});
			
		} else {
			// a recycled view may still carry the listener of another author
			image.setOnClickListener(null);
		}
		
		// Treats a null author, the literal text "null" or an empty string as no author. Such rows
		// hide the author block, show the title in admin_post and the date in admin_date (orange
		// when unread), then return before the author code below runs.
		if (news.author == null || "null".equals(news.author) || news.author.length() <= 0) {
			
			view.findViewById(R.id.author_title_view).setVisibility(View.GONE);
			view.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
			
			TextView adminTimeView = (TextView)view.findViewById(R.id.admin_date);
			adminTimeView.setVisibility(View.VISIBLE);
			
			if (!news.is_read)
			{
				adminTimeView.setTextColor(timeView.getResources().getColor(R.color.specific_orange));
			} else {
				adminTimeView.setTextColor(timeView.getResources().getColor(R.color.dark_gray));
			}
			
			((TextView) view.findViewById(R.id.admin_post)).setText(news.getTitle());
		
			TextView adminDateView = ((TextView) view.findViewById(R.id.admin_date));
			adminDateView.setText(dateTime);

			
			return view;
		}

		((TextView) view.findViewById(R.id.author_name)).setText(news.author);

		view.findViewById(R.id.author_title_view).setVisibility(View.VISIBLE);

		// admin_post shows the subtitle only for admin authors with a subtitle that is non-empty
		// and not "null"; in every other case it is removed.
		if (news.is_admin) {
			if (news.subtitle != null && !"null".equals(news.subtitle) && news.subtitle.length() > 0) {
				view.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.admin_post)).setText(news.subtitle);
			} else {
				view.findViewById(R.id.admin_post).setVisibility(View.GONE);
			}
		} else {
			view.findViewById(R.id.admin_post).setVisibility(View.GONE);
		}

		// Hidden for author rows because a recycled admin-layout row may have left it visible.
		view.findViewById(R.id.admin_date).setVisibility(View.GONE);
		return view;
	}
	
	@Override
	public int getCount() {
		// Counts mList, so setNews changes the row count.
		return mList.size();
	}

	@Override
	public News getItem(int position) {
		return mList.get(position);
	}
}
