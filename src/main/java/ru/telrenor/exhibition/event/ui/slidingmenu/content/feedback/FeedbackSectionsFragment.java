/*
 * Builds a fixed menu of four feedback sections, each a reused poll list row that shows a title
 * and carries a section key as its view tag. A click reads the tag and opens FeedbackListFragment
 * through SlidingMenuActivity.putContentOnTop, passing "section" and a matching "subtitle". The
 * keys "improvement", "question", "education" and "feedback" must match the ones
 * FeedbackListFragment compares against stored feedback sections and its compose subheaders.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

public class FeedbackSectionsFragment extends BaseItemFragment implements View.OnClickListener {

    private static final String POLL_ID = "poll_id";
    private static int mItemName = R.string.item_feedback;
    private static int mItemIcon = R.drawable.ic_menu_feedback;
    private static int mItemIconSmall = R.drawable.ic_menu_feedback_small;
    private VotingListAdapter mAdapter;

    public static boolean isVisibleForUser() {
        // Visibility follows the polls flag of the event's content visibility settings.
        return getEventInfo().contentVisibility.getPolls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slidingmenu_feedback, null);

        // Rows are appended to this container in call order, so the order of the addSectionRow
        // calls below is the order on screen.
        ViewGroup sections = (ViewGroup) view.findViewById(R.id.feedback_sections);

        addSectionRow("Предложение по доработке ПРМ", "improvement", sections);
	    addSectionRow("Вопрос по реализации ПРМ", "question", sections);
	    addSectionRow("Запрос на дополнительное  обучение", "education", sections);
        addSectionRow("Комментарий по работе приложения", "feedback", sections);

        return view;
    }

    /**
     * Inflates a poll row, shows an arrow icon in place of the poll status icon, sets the title
     * and key, appends the row to parent and returns it.
     */
    public View addSectionRow(String title, String tag, ViewGroup parent) {
        View view = View.inflate(getContext(), R.layout.list_item_poll, null);
        ImageView pollStatusIcon = (ImageView) view.findViewById(R.id.poll_status_icon);

        pollStatusIcon.setImageResource(R.drawable.ic_arrow_blue);


        TextView titleView = (TextView) view.findViewById(R.id.poll_title);
        titleView.setText(title);
	    // The tag is the section key that onClick reads back.
	    view.setTag(tag);
        parent.addView(view);
	    // A poll row's chart and score views have no use for a section link, so they are hidden.
	    view.findViewById(R.id.pie_chart).setVisibility(View.GONE);
	    view.findViewById(R.id.check_score).setVisibility(View.GONE);

        // Every row shares this fragment as its click listener; only the tag tells the rows apart.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
	    // Every clicked view must carry a String tag from addSectionRow, or this cast fails.
	    String section = (String)v.getTag();
	    // The same bundle gets "section" and one "subtitle", and the subtitle becomes the list
	    // header through getHeaderTitle.
	    args.putString("section", section);

	    // Each known key opens a list with its own subtitle. A tag that matches none of the four
	    // keys opens nothing.
	    if(section.equals("feedback")) {
		    Fragment newContent = new FeedbackListFragment();
		    args.putString("subtitle", "О работе приложения");
		    newContent.setArguments(args);
		    ((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
	    }
	    if(section.equals("education")) {
		    Fragment newContent = new FeedbackListFragment();
		    args.putString("subtitle", "Дополнительное обучение");
		    newContent.setArguments(args);
		    ((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
	    }
	    if(section.equals("question")) {
		    Fragment newContent = new FeedbackListFragment();
		    args.putString("subtitle", "Реализация ПРМ");
		    newContent.setArguments(args);
		    ((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
	    }
		if(section.equals("improvement")) {
			Fragment newContent = new FeedbackListFragment();
			args.putString("subtitle", "Доработки ПРМ");
			newContent.setArguments(args);
			((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
		}
    }

}
