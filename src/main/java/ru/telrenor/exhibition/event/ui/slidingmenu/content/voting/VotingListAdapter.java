/*
 * Builds one list row per poll, reusing a recycled view when one is given. It picks a status icon
 * from the poll's closed state, its stats flag and its answer-attempt limit. For a check list that
 * has a score, it hides the icon and shows a pie chart and a one-decimal percentage instead. Rows
 * read the poll at each position from mList, which is set by the constructor or by setPolls.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.SimplePieView;
import ru.telrenor.mea.gpr2017.R;

public class VotingListAdapter extends ArrayAdapter<PollInfo>
{
    ArrayList<PollInfo> mList;
    /**
     * When true, a closed poll without stats still gets the green mark instead of the disabled
     * icon.
     */
    boolean             mAlwaysArrow;
    Activity            mActivity;
    
    Activity getActivity() { return mActivity; }
    
    public VotingListAdapter(Activity activity, ArrayList<PollInfo> polls, boolean alwaysArrow)
    {
        // The same list is passed to ArrayAdapter and also kept in mList, which getView reads.
        super(activity, R.layout.list_item_poll, polls);
        mActivity = activity;
        mList = polls;
        mAlwaysArrow = alwaysArrow;
    }
    
    public void setPolls(ArrayList<PollInfo> polls)
    {
        mList = polls;
        notifyDataSetChanged();
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        View view;
		if (convertView != null) {
			view = convertView;
		} else {
		    view = View.inflate(getContext(), R.layout.list_item_poll, null);
		}
		
        final PollInfo poll = mList.get(position);
        ImageView pollStatusIcon = (ImageView) view.findViewById(R.id.poll_status_icon);
        
        int pollStatusIconId;
        // Example: an open poll that is answered, with try_limit 3 and attempts 3, gets the green
        // mark. A try_limit of -1 skips the limit check, so an open poll with that limit keeps the
        // blue arrow.
        if(poll.isClosedState()) {
            if(poll.show_stats) {
                pollStatusIconId = R.drawable.ic_mark_green;
            } else {
                if (mAlwaysArrow) {
                    pollStatusIconId = R.drawable.ic_mark_green;
                } else {
                    pollStatusIconId = R.drawable.ic_disabled;
                }
            }
        } else {
            if(poll.is_answered && (poll.try_limit != -1) && (poll.attempts >= poll.try_limit)) {
                pollStatusIconId = R.drawable.ic_mark_green;
            } else {
                pollStatusIconId = R.drawable.ic_arrow_blue;
            }
        }

        pollStatusIcon.setImageResource(pollStatusIconId);

        SimplePieView pie = (SimplePieView)view.findViewById(R.id.pie_chart);
        TextView score = (TextView)view.findViewById(R.id.check_score);
        // A score of 87.4 gives the pie 87, because intValue truncates, and the text "87.4%".
        // String.format uses the default locale, so the decimal separator can differ.
        if(poll.check_list && (poll.check_score != null)) {
        	pollStatusIcon.setVisibility(View.GONE);
        	pie.setVisibility(View.VISIBLE);
        	pie.setPercentage(poll.check_score.intValue());
        	score.setText(String.format("%.1f", poll.check_score) + "%");
        } else {
        	pie.setVisibility(View.GONE);
        	score.setVisibility(View.GONE);
        }
		
		TextView titleView = (TextView)view.findViewById(R.id.poll_title);
		titleView.setText(poll.title);

		return view;
	}
}
