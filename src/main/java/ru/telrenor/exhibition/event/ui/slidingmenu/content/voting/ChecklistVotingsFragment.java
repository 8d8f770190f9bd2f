/*
 * Lists the event's checklist polls in an open section and a closed section, and opens the linked
 * report's voting screen when a row is tapped. onCreateView builds the lists once from the cached
 * event data. It then asks the API service for a poll update and rebuilds the same lists in the
 * callback. reloadPolls sorts the polls and sets which sections are visible, and listPolls then
 * replaces each section's rows.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.FragmentReportVotings;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

public class ChecklistVotingsFragment extends BaseItemFragment implements OnClickListener {
    private static final String POLL_ID = "poll_id";

    private static int mItemName = R.string.item_checklists;
    private static int mItemIcon = R.drawable.ic_menu_checklists;
    private static int mItemIconSmall = R.drawable.ic_menu_checklists_small;

    /**
     * Whether this menu item appears depends only on the polls flag of the event's content
     * visibility.
     */
    public static boolean isVisibleForUser() { return getEventInfo().contentVisibility.getPolls(); }

    private VotingListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.slidingmenu_votings, null);

        reloadPolls(view);

        getApiService().getUpdateForPolls(new Runnable() {

            @Override
            public void run() {
                // The callback uses getView(), which returns null once the fragment has lost its
                // view; reloadPolls then throws, and the catch logs the error instead of
                // propagating it.
                try {
                    reloadPolls(getView());
                } catch (Throwable ex) {
                    Log.e("SBE/Polls", ex.getMessage(), ex);
                }
            }
        });

        return view;
    }

    void reloadPolls(View view) {
        ArrayList<PollInfo> pollsCommon = new ArrayList<PollInfo>();
        ArrayList<PollInfo> pollsClosed = new ArrayList<PollInfo>();

        ArrayList<PollInfo> pollsAll = getEventInfo().polls;
        for (int i = 0; i < pollsAll.size(); i++) {
            PollInfo poll = pollsAll.get(i);
            // Polls with check_list unset are skipped. Checklist polls are split by isClosedState.
            // For example, three polls where two are checklists and one of those is closed give
            // one common entry and one closed entry.
            if (poll.check_list) {
                if (poll.isClosedState()) {
                    pollsClosed.add(poll);
                } else {
                    pollsCommon.add(poll);
                }
            }
        }

        // Each reload shows or hides every section again, so polls that a later update brings
        // become visible.
        view.findViewById(R.id.polls_wrapper_common).setVisibility(pollsCommon.size() == 0 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.polls_wrapper_closed).setVisibility(pollsClosed.size() == 0 ? View.GONE : View.VISIBLE);

        // The blank slate shows only when both lists are empty, the reverse of the two section
        // checks above.
        view.findViewById(R.id.polls_blank_slate).setVisibility(pollsCommon.size() + pollsClosed.size() == 0 ? View.VISIBLE : View.GONE);

        listPolls(R.id.polls_list_common, pollsCommon, view);
        listPolls(R.id.polls_list_closed, pollsClosed, view);
    }

    void listPolls(int listId, ArrayList<PollInfo> list, View view) {

        ViewGroup listView = (ViewGroup)view.findViewById(listId);
        // The adapter only builds rows, via getView with a null convertView, so each row is new.
        // Rows go straight into the ViewGroup.
        VotingListAdapter adapter = new VotingListAdapter(getActivity(), list, false);

        // Clearing first keeps repeated reloads from adding duplicate rows.
        listView.removeAllViews();
        for (int i = 0; i < list.size(); i++) {

            View out = adapter.getView(i, null, null);

            listView.addView(out);
            out.setTag(list.get(i));
            out.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        Bundle args = new Bundle();
        // The voting screen gets the poll's report id, not a poll id, plus check_list set to true.
        args.putInt("report_id", ((PollInfo)v.getTag()).report_id);
        args.putBoolean("check_list", true);

        Fragment newContent = new FragmentReportVotings();
        newContent.setArguments(args);
        ((SlidingMenuActivity)getActivity()).putContentOnTop(newContent);
    }
}
