/*
 * Lists the polls attached to one report in three groups: open polls, closed polls with statistics
 * entries, and the user's own past answers. onCreateView sorts the event's polls into these groups
 * by report id, hides empty group wrappers, and fills each list in listPolls through
 * VotingListAdapter. Each row carries its poll as a tag. onClick opens the statistics screen or
 * the answer form for that poll, or shows a toast when no attempts are left.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollStatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FragmentReportVotings extends BaseFragmentWithHeader implements View.OnClickListener {

	private static int mItemName = R.string.report;
	private ReportInfo mReport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_report_votings, null);

		int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);

		ArrayList<PollInfo> pollsCommon = new ArrayList<PollInfo>();
		ArrayList<PollInfo> pollsClosed = new ArrayList<PollInfo>();
		ArrayList<PollInfo> pollsMy     = new ArrayList<PollInfo>();

		ArrayList<PollInfo> pollsAll = getEventInfo().polls;
		for (int i = 0; i < pollsAll.size(); i++) {
			PollInfo poll = pollsAll.get(i);
			// Polls belonging to other reports are skipped.
			if (poll.report_id == report_id) {
				if ( poll.isClosedState() )
					pollsClosed.add(poll);
				else {
					if ( !poll.isClosedState() ) {
						// A copy of the open poll is built from its string form, given a retitled
						// name and the show_all_stats flag, and added to the closed group. Tapping
						// the copy opens the stats screen rather than the form.
						PollInfo dupPoll = new PollInfo( poll.toString() );
						dupPoll.title = poll.title + " : Статистика";
						dupPoll.show_all_stats = true;
						pollsClosed.add(dupPoll);
					}
					if ( poll.my_answers != null ) {
						for ( PollInfo answer : poll.my_answers ) {
							// Each past answer becomes a closed, answered copy carrying the parent
							// poll's id and check list, with is_mine set. onClick therefore sends
							// it to the stats screen with is_mine true.
							PollInfo dupPoll = new PollInfo( answer.toString() );
							dupPoll.id = poll.id;
							dupPoll.show_all_stats = true;
							dupPoll.state = "closed";
							dupPoll.show_stats = true;
							dupPoll.is_answered = true;
							dupPoll.check_list = poll.check_list;
							dupPoll.is_mine = true;
							pollsMy.add(dupPoll);
						}
					}
					pollsCommon.add(poll);
				}
			}
		}
		
		if (pollsCommon.size() == 0)
			view.findViewById(R.id.polls_wrapper_common).setVisibility(View.GONE);
		if (pollsClosed.size() == 0)
			view.findViewById(R.id.polls_wrapper_closed).setVisibility(View.GONE);
		if (pollsMy.size() == 0)
			view.findViewById(R.id.polls_wrapper_my).setVisibility(View.GONE);
		
		// The blank state shows only when all three groups are empty.
		if (pollsCommon.size() + pollsClosed.size() + pollsMy.size() == 0)
			view.findViewById(R.id.polls_blank_slate).setVisibility(View.VISIBLE);

		// The closed and own lists pass true for alwaysArrow, which VotingListAdapter interprets.
		listPolls( R.id.polls_list_common, pollsCommon, view, false );
		listPolls( R.id.polls_list_closed, pollsClosed, view, true );
		listPolls( R.id.polls_list_my, pollsMy, view, true );

		return view;
	}
	
	void listPolls(int listId, ArrayList<PollInfo> list, View v, boolean alwaysArrow) {

		ViewGroup listView = (ViewGroup)v.findViewById(listId);
		
		VotingListAdapter adapter = new VotingListAdapter( getActivity(), list, alwaysArrow );
		
		for (int i = 0; i < list.size(); i++) {
			View out = adapter.getView(i, null, null);
			listView.addView(out);
			// onClick reads the poll back from this tag.
			out.setTag(list.get(i));
			out.setOnClickListener(this);
		}
		
	}

	@Override
	public void onClick( View v ) {
		PollInfo poll = (PollInfo)v.getTag();

		// Closed polls and the statistics copies made above go to the stats screen.
		if ( poll.isClosedState() || poll.show_all_stats ) {
			Bundle args = new Bundle();
			args.putInt("poll_id", poll.id);
			args.putInt("session_id", poll.session_id);
			args.putBoolean("is_mine", poll.is_mine);

			Fragment newContent = new PollStatsFragment();
			newContent.setArguments(args);
			((SlidingMenuActivity) getActivity()).putContentOnTop(newContent );
		} else {
			// A try_limit of -1 means there is no limit. Otherwise an answered poll whose attempts
			// have reached the limit, such as attempts 3 with try_limit 3, only shows a toast.
			// With attempts 2 and try_limit 3, the form opens.
			if ( poll.is_answered && poll.try_limit != -1 && poll.attempts >= poll.try_limit ) {
				ViewUtils.createToastDialog( getActivity(), getString(R.string.alert_poll_answered), Toast.LENGTH_LONG).show();
			} else {
				Bundle args = new Bundle();
				args.putInt("poll_id", poll.id);
				args.putInt("report_id", mReport.id);

				Fragment newContent = new PollFormFragment();
				newContent.setArguments(args);
				((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
			}
		}
	}
	
	@Override
	public String getHeaderTitle( Activity a ) {
		// Returns "Чек-лист" when the check_list argument is true. If the argument is absent,
		// getBoolean returns false and the method returns null.
		return getArguments().getBoolean("check_list")?"Чек-лист":null;
	}

}
