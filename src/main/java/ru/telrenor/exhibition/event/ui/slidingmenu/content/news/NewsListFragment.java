/*
 * Shows the event's news list with pinned items first, then by date string in descending order. It
 * first fills the list from the cached event info, then asks the API for an update, marks news
 * read and re-sorts. Tapping an item marks it read in memory, in the local database and on the
 * server, then opens the detail screen. A top-right button or the context menu opens the compose
 * screen when news posting is enabled.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

public class NewsListFragment extends BaseItemFragment implements
		AdapterView.OnItemClickListener {

	private static int mItemName = R.string.item_news;
	private static int mItemIcon = R.drawable.ic_menu_news;
	private static int mItemIconSmall = R.drawable.ic_menu_news_small;

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getNews();
	}

	NewsItemAdapter mAdapter;

	public NewsListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_news_list, null);

		loadNews(view);

		return view;
	}

	ArrayList<News> mNews;

	/**
	 * Builds a new list on each call rather than clearing the one the adapter holds, so the
	 * adapter only changes when setNews gets the new list.
	 */
	void reloadNews() {

		mNews = new ArrayList<News>();

		mNews.clear();

		EventApplication app = EventApplication.getInstance();
		mNews.addAll(app.getEventInfo().news);

		// Pinned items sort as 0 and unpinned as 1, so the difference puts pinned first: for lhs
		// pinned and rhs not, 0 - 1 = -1 and lhs comes first. Within a group, comparing rhs to lhs
		// orders the date strings from greatest to least.
		Collections.sort(mNews, new Comparator<News>() {
			@Override
			public int compare(News lhs, News rhs) {

				int pinned_compare = (lhs.is_pinned ? 0 : 1)
						- (rhs.is_pinned ? 0 : 1);

				int dateCompare = rhs.getDateString().compareTo(
						lhs.getDateString());

				if (pinned_compare == 0) {
					pinned_compare = dateCompare;
				}

				return pinned_compare;
			}
		});
	}

	void loadNews(View view) {

		ListView list = (ListView) view.findViewById(R.id.list);

		reloadNews();

		// The adapter receives the mNews reference, which the update callback later replaces
		// through setNews.
		mAdapter = new NewsItemAdapter(getActivity(), mNews);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		getApiService().getUpdateForNews(new Runnable() {
			public void run() {

				try {

					// Skips the update when the fragment is no longer attached to an activity. Any
					// Throwable is logged rather than thrown out of the callback.
					if (NewsListFragment.this.getActivity() != null) {

						getEventInfo().markNewsRead(NewsListFragment.this.getActivity());

						reloadNews();
						mAdapter.setNews(mNews);

					}
				} catch (Throwable ex) {

					Log.e("SBE/NewsList", ex.getMessage(), ex);
				}
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Read from the parent, which is the same list mAdapter serves.
		News news = (News) parent.getItemAtPosition(position);

		Bundle args = new Bundle();
		args.putInt("news_id", news.getId());
		args.putString("title", Utils.formatDateHumanEn(news.getDate()));

		// Marks both the clicked item and the event-info entry with the same id, so the unread
		// state stays consistent wherever either object is read.
		news.is_read = true;

		News eventNews = getEventInfo().findNewsById(news.id);
		if (eventNews != null)
			eventNews.is_read = true;
		
		mAdapter.notifyDataSetChanged();

		Fragment detailFragment = new NewsDatailFragment();

		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());

		// Persists the read state locally, reports it to the server, then refreshes the sliding
		// menu so counters such as getItemCounter are recomputed.
		DbHelper.markNewsRead(slidingMenuActivity, news.id);

		getApiService().postNewsRead(news.id);

		slidingMenuActivity.notifyDatasetChanged();

		if (slidingMenuActivity != null && detailFragment != null) {
			detailFragment.setArguments(args);
			slidingMenuActivity.putContentOnTop(detailFragment);
		}
	}

	public static int getItemCounter(Context context) {
		// The menu badge shows the unread news count from the event info.
		return getEventInfo().getUnreadNewsCount();
	}

	@Override
	public boolean hasContextMenu() {
		return false;
	}

	@Override
	public BaseItemFragment.MenuRecord[] getContextItems() {
		return new BaseItemFragment.MenuRecord[] { new BaseItemFragment.MenuRecord(R.string.add_news, 
				R.drawable.ic_new_note) };
	}

	public View getTopRightView(Activity activity) {

		View view = null;

		// Returns a share button only when news posting is enabled, and null otherwise.
		if (getEventInfo().contentVisibility.getNewsPost()) {

			view = activity.getLayoutInflater().inflate(R.layout.news_share_icon, null);

            View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View v) {

					Fragment details = new NewsComposeFragment();
					((SlidingMenuActivity) getActivity()).putContentOnTop(details);
				}
			};

			view.setOnClickListener(onClickListener);
		}
		
		return view;
	}
	
	@Override
	public void handleContextMenuClick(int titleId) {
		Log.d("SBE/handleContextMenu", "TAG:" + titleId + ":" + R.string.add_news);

		// Handles only add_news, and checks the posting permission again before opening the
		// compose screen.
		switch (titleId) {
		case R.string.add_news:
			
			if (getEventInfo().contentVisibility.getNewsPost()) {
			
				Fragment details = new NewsComposeFragment();
				
			((SlidingMenuActivity) getActivity()).putContentOnTop(details);
			}
			
			break;
		}
	}

}
