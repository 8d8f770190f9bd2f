/*
 * Leaderboard section. It is listed only when the event's visibility settings allow it. On
 * creation it draws the rating already cached in the event info, then asks the API service for a
 * fresh one. The update callback redraws only while the fragment is still attached to an activity.
 * showRating rebuilds the whole screen from scratch each time it runs.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.RatingInfo;
import ru.telrenor.exhibition.event.model.RatingResponseInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.gpr2017.R;

/**
 * Leaderboard: the user's own place and score, then the top ten. Drawn from the event's rating and
 * again when getRatingUpdate brings a new one.
 */
public class RatingFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_rating;
	private static int mItemIcon = R.drawable.ic_menu_rating;
	private static int mItemIconSmall = R.drawable.ic_menu_rating_small;

	public static boolean isVisibleForUser() {
		// Whether the menu offers this section comes from the event's content visibility settings.
		return getEventInfo().contentVisibility.getRating();
	}

	public RatingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_rating, null);

		// Drawing the cached rating first keeps the screen filled while the update request is in
		// flight.
		showRating(view);

		// The hook runs only on success, and may come after the view is gone.
		getApiService().getRatingUpdate(new Runnable() {
			@Override
			public void run() {
				try {
					// The callback can arrive after the user has left, so it redraws only while an
					// activity is attached, and it logs any error instead of letting it escape.
					if (getActivity() != null) {
						showRating(getView());
					}
				} catch (Throwable ex) {
					Log.e("SBE/Rating", ex.getMessage(), ex);
				}
			}
		});

		return view;
	}

	/**
	 * Takes the root view as a parameter because getView() still returns null during onCreateView,
	 * which is the first caller.
	 */
	void showRating(View view) {
		RatingResponseInfo rating = getEventInfo().ratingInfo;

		View meWrapper = view.findViewById(R.id.rating_me);
		// The user's own rank block is hidden when there is no rating yet or the user has no entry
		// in it.
		if (rating != null && rating.me != null) {
			meWrapper.setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.rating_me_rank)).setText(getString(R.string.rating_my_rank, rating.me.rank));
			((TextView) view.findViewById(R.id.rating_me_score)).setText(getString(R.string.rating_my_score, rating.me.score));
		} else {
			meWrapper.setVisibility(View.GONE);
		}

		ViewGroup list = (ViewGroup) view.findViewById(R.id.rating_list);
		// Clears the old rows so that a redraw after an update does not duplicate them.
		list.removeAllViews();
		ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();
		// Counts the rows actually added; zero (no rating, no top list, or an empty list) shows
		// the blank-slate view instead.
		int count = 0;
		if (rating != null && rating.top10 != null) {
			for (RatingInfo item : rating.top10) {
				View row = View.inflate(getActivity(), R.layout.list_item_rating, null);
				((TextView) row.findViewById(R.id.rating_rank)).setText(String.valueOf(item.rank));
				((TextView) row.findViewById(R.id.rating_name)).setText(item.getFullName().trim());
				((TextView) row.findViewById(R.id.rating_company)).setText(joinNonEmpty(item.job_title, item.company_name));
				((TextView) row.findViewById(R.id.rating_score)).setText(String.valueOf(item.score));
				ImageView photo = (ImageView) row.findViewById(R.id.rating_photo);
				// The placeholder is set first, and only http(s) photo URLs are handed to the
				// image loader; any other value keeps the placeholder.
				photo.setImageResource(R.drawable.ic_profile_no_photo);
				if (item.photo != null && item.photo.startsWith("http")) {
					imgLoader.DisplayImage(item.photo, R.drawable.ic_profile_no_photo, photo);
				}
				list.addView(row);
				count++;
			}
		}
		view.findViewById(R.id.rating_blank_slate).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * "job, company", leaving out empty parts.
	 */
	static String joinNonEmpty(String first, String second) {
		// Examples: ("Director", "Company") gives "Director, Company"; ("", "Company") gives
		// "Company"; (null, null) gives "".
		boolean hasFirst = first != null && first.length() > 0;
		boolean hasSecond = second != null && second.length() > 0;
		if (hasFirst && hasSecond)
			return first + ", " + second;
		return hasFirst ? first : (hasSecond ? second : "");
	}
}
