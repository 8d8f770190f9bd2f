/*
 * Shows the event's polls in two hand-built lists, open and closed, and leaves out check lists.
 * Taps open the answer form, open the stats screen, or show a toast. onCreateView first fills the
 * lists from the cached event info. It then asks the API service for updated polls and refills
 * from the fragment's current view when the callback runs. Each row comes from
 * VotingListAdapter.getView but is added straight into a plain ViewGroup, with its PollInfo stored
 * as the view tag for onClick to read.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class VotingsFragment extends BaseItemFragment implements View.OnClickListener
{
    private static final String	POLL_ID		= "poll_id";

    /**
     * The menu calls this static method by reflection to decide whether the votings item is
     * listed.
     */
    public static boolean isVisibleForUser()
	{
		return getEventInfo().contentVisibility.getPolls();
	}

	/**
	 * The menu adapter reads mItemName and mItemIconSmall by name through reflection. Renaming
	 * them silently leaves the menu row without a title or icon.
	 */
	private static int			mItemName	= R.string.item_votings;
	private static int			mItemIcon	= R.drawable.ic_menu_votings;
	private static int			mItemIconSmall	= R.drawable.ic_menu_votings_small;
    private VotingListAdapter	mAdapter;

	public VotingsFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
		View view = inflater.inflate(R.layout.slidingmenu_votings, null);
        // Fills the lists from cached data at once, so the screen has content while the update
        // request runs.
        reloadPolls(view);
	    getApiService().getUpdateForPolls(new Runnable() {
	        @Override
	        public void run() {
	            try {
                    // Uses the fragment's current view rather than the one inflated above. If the
                    // view is gone, getView() returns null and the resulting exception is caught
                    // and logged here.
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
        for (int i=0; i < pollsAll.size(); i++) {
            PollInfo poll = pollsAll.get(i);
            // Check lists are left out here and never shown on this screen.
            if (poll.check_list)    // Для чек-листов отдельная ветка
                continue;
            if (poll.isClosedState())
                pollsClosed.add(poll);
            else
                pollsCommon.add(poll);
        }
        
        view.findViewById(R.id.polls_wrapper_common).setVisibility(pollsCommon.size() == 0 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.polls_wrapper_closed).setVisibility(pollsClosed.size() == 0 ? View.GONE : View.VISIBLE);
        // The blank slate appears only when both groups are empty.
        view.findViewById(R.id.polls_blank_slate).setVisibility(pollsCommon.size() + pollsClosed.size() == 0 ? View.VISIBLE : View.GONE);
        listPolls(R.id.polls_list_common, pollsCommon, view);
        listPolls(R.id.polls_list_closed, pollsClosed, view);
    }
    
    void listPolls(int listId, ArrayList<PollInfo> list, View view) {

        ViewGroup listView = (ViewGroup)view.findViewById(listId);
        // alwaysArrow is false, so closed polls without stats show the disabled icon.
        VotingListAdapter adapter = new VotingListAdapter(getActivity(), list, false);
        listView.removeAllViews();
        
        for (int i=0; i < list.size(); i++) {
            // Passing no convertView inflates a fresh row for every poll, and the container is
            // cleared beforehand so rows are not duplicated on reload.
            View out = adapter.getView(i, null, null);
            listView.addView(out);
            // onClick relies on this tag to know which poll was tapped.
            out.setTag(list.get(i));
            out.setOnClickListener(this);
        }
    }
    
    @Override
    public void onClick(View v) {
        PollInfo poll = (PollInfo)v.getTag();
        boolean can_answer = true;
        // Example: an answered poll with try_limit 2 and attempts 2 can no longer be answered. If
        // it is still open, the tap ends in the toast branch.
        if (poll.is_answered && (poll.try_limit != -1) && (poll.attempts >= poll.try_limit))
            can_answer = false;

        // Open and answerable goes to the form. Closed goes to stats only when show_stats is set,
        // and otherwise does nothing. Open but out of attempts shows the toast.
        if (!(poll.isClosedState()) && can_answer) {
            Bundle args = new Bundle();
            // The key string matches the POLL_ID constant.
            args.putInt("poll_id", poll.id);

            Fragment newContent = new PollFormFragment();
            newContent.setArguments(args);

            ((SlidingMenuActivity)getActivity()).putContentOnTop(newContent);
        } else if (poll.isClosedState()) {
            if(poll.show_stats) {
                Bundle args = new Bundle();
                args.putInt("poll_id", poll.id);

                Fragment newContent = new PollStatsFragment();
                newContent.setArguments(args);
                
                ((SlidingMenuActivity)getActivity()).putContentOnTop(newContent);
            }
        } else {
            ViewUtils.createToastDialog(getActivity(), getString(R.string.alert_poll_answered), Toast.LENGTH_LONG).show();
        }

    }
}
