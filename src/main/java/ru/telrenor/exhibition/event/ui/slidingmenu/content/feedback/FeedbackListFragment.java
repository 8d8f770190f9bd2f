/*
 * Shows the feedback entries of one section as a list, newest first, and lets the user open or add
 * entries. onCreateView calls loadFeedback, which builds the list once from the application's
 * event info, filtered by the "section" argument. It then asks the API service for an update and
 * rebuilds the list into the same adapter when the callback arrives. A click marks the matching
 * news item read and opens FeedbackDetailFragment. The single context menu entry opens
 * FeedbackComposeFragment for the same section.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback;

import android.app.Activity;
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
import ru.telrenor.exhibition.event.model.Feedback;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

public class FeedbackListFragment extends BaseItemFragment implements AdapterView.OnItemClickListener {

    private static int mItemName = R.string.item_news;
    private static int mItemIcon = R.drawable.ic_menu_news;
    private static int mItemIconSmall = R.drawable.ic_menu_news_small;
    ArrayList<Feedback> feedbacks;
    FeedbackItemAdapter mAdapter;

    public static boolean isVisibleForUser() {
        // Visibility follows the news flag of the event's content visibility settings.
        return getEventInfo().contentVisibility.getNews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, null);
	    loadFeedback(view);
        return view;
    }

	/**
	 * Builds a fresh list each time rather than changing the one the adapter already holds; a
	 * refreshed list reaches the adapter only through setFeedback.
	 */
	void reloadFeedback() {
		feedbacks = new ArrayList<>();

		feedbacks.clear();
		EventApplication app = EventApplication.getInstance();

		// Without a "section" argument the key falls back to "default". Only items whose section
		// equals the key are kept, and an item with a null section never matches.
		String section = getArguments().getString("section", "default");

		// A null feedback collection in event info leaves the result empty instead of failing.
		if(app.getEventInfo().feedback!=null) {
			for (Feedback item : app.getEventInfo().feedback) {
				if(section.equals(item.section))
					feedbacks.add(item);
			}
		}
		// Comparing rhs to lhs reverses the natural string order, so for date strings that sort as
		// text the latest entry comes first.
		Collections.sort(feedbacks, new Comparator<Feedback>() {
			@Override
			public int compare(Feedback lhs, Feedback rhs) {
				return rhs.getDateString().compareTo(lhs.getDateString());
			}
		});
	}

	void loadFeedback(View view) {
		ListView list = (ListView)view.findViewById(R.id.list);

		reloadFeedback();

		// The adapter starts over the list just built; later refreshes pass in the new list.
		mAdapter = new FeedbackItemAdapter(getActivity(), feedbacks);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		// The update callback may run after the fragment has left its activity. The getActivity
		// check skips the refresh in that case, and any throwable is logged rather than rethrown.
		getApiService().getUpdateForFeedback(new Runnable() {
			@Override
			public void run() {
				try {
					if(getActivity()!=null) {
						reloadFeedback();
						mAdapter.setFeedback(feedbacks);
					}
				} catch (Throwable ex) {
					Log.e("SBE/NewsList",ex.getMessage(),ex);
				}
			}
		});
	}

	@Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feedback feedback = (Feedback) parent.getItemAtPosition(position);
        Bundle args = new Bundle();
        args.putInt("feedback_id", feedback.getId());
        args.putString("subtitle",getArguments().getString("subtitle"));
        // The detail title is the entry's date formatted by Utils, and the subtitle is passed
        // through from this fragment's own arguments.
        args.putString("title", Utils.formatDateHumanEn(feedback.getDate()));

	    // The feedback id is used to look up a News item in event info; when one is found it is
	    // flagged read in memory before the list redraws.
	    News eventNews = getEventInfo().findNewsById(feedback.id);
	    if (eventNews != null) {
		    eventNews.is_read = true;
	    }
	    mAdapter.notifyDataSetChanged();

        Fragment detailFragment = new FeedbackDetailFragment();
        SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
	    // Read state is recorded in order: in the local database, on the server through
	    // postNewsRead, and then the sliding menu is told to refresh.
	    DbHelper.markNewsRead(slidingMenuActivity, feedback.id);
		getApiService().postNewsRead(feedback.id);
	    slidingMenuActivity.notifyDatasetChanged();
        if (slidingMenuActivity != null && detailFragment != null) {
            detailFragment.setArguments(args);
            slidingMenuActivity.putContentOnTop(detailFragment);
        }
    }

	/**
	 * The menu item is identified by its string resource id, which also serves as the case label
	 * in handleContextMenuClick.
	 */
	static final int CTX_MENU_ADD_FEEDBACK = R.string.add_news;

	@Override
	public boolean hasContextMenu() {
		return true;
	}

	@Override
	public BaseItemFragment.MenuRecord[] getContextItems() {
		return new BaseItemFragment.MenuRecord[] {
				new BaseItemFragment.MenuRecord(CTX_MENU_ADD_FEEDBACK, R.drawable.ic_new_note)
		};
	}

	@Override
	public void handleContextMenuClick(int titleResId) {
		Log.d("SBE/handleContextMenu", "TAG:" + titleResId + ":2131230825");
		switch (titleResId) {
			case CTX_MENU_ADD_FEEDBACK:
				// Adding is allowed only when the news-post visibility flag is on; otherwise the
				// click does nothing.
				if (getEventInfo().contentVisibility.getNewsPost()) {
					Bundle args = new Bundle();
					String section = getArguments().getString("section");
					args.putString("section", section);
					// The subheader defaults to the raw section key, and each of the four known
					// keys replaces it with fixed prompt text.
					String subtitle = section;
					if ("question".equals(section)) {
						subtitle = "Вопрос по реализации ПРМ";
					}
					if ("improvement".equals(section)) {
						subtitle = "Предложение по доработке ПРМ";
					}
					if ("education".equals(section)) {
						subtitle = "Оставьте свой запрос на дополнительное обучение";
					}
					if ("feedback".equals(section)) {
						subtitle = "Оставьте свой комментарий о работе приложения";
					}
					args.putString("subheader", subtitle);
					Fragment newContent = new FeedbackComposeFragment();
					newContent.setArguments(args);
					((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
				}
				break;
		}
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		// The header shows the "subtitle" argument that FeedbackSectionsFragment set when it
		// opened this list.
		return getArguments().getString("subtitle");
	}
}
