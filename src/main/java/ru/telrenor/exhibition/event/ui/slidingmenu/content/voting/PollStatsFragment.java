/*
 * Shows per-question answer statistics for one poll as horizontal bars scaled to the screen width.
 * The poll comes from the poll_id argument. With a nonzero session_id, it is swapped for the
 * matching entry in my_answers. fillStats then adds a row for each option with a nonzero count,
 * skipping text questions and questions nobody answered.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Iterator;

import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.QuestionInfo;
import ru.telrenor.exhibition.event.model.QuestionStats;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.gpr2017.R;

public class PollStatsFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_votings_result;
	private static int mItemIcon = R.drawable.ic_menu_votings;
	private static int mItemIconSmall = R.drawable.ic_menu_votings_small;

    private static final String POLL_ID = "poll_id";



    /**
     * Reports whether poll content is enabled in the event's visibility settings.
     */
    public static boolean isVisibleForUser(){
         return getEventInfo().contentVisibility.getPolls();
    }

    PollInfo poll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View out = inflater.inflate(R.layout.fragment_poll_stats, container,
				false);

		poll = getEventInfo().findPollById(getArguments().getInt("poll_id"));
        int session_id = getArguments().getInt("session_id", 0);
        // For a given session, show that session's own answers instead of the poll totals
        if (session_id != 0 ){
            for (PollInfo answer : poll.my_answers){
                // The session's entry takes the parent's check_list flag because fillStats
                // branches on it. If no entry matches, the overall poll is kept.
                if (answer.session_id == session_id){answer.check_list = poll.check_list;poll=answer;break;}
            }

        }
        fillStats((ViewGroup) out.findViewById(R.id.poll_list_body));




		return out;
	}

    void fillStats(ViewGroup out){

        boolean isMine = getArguments().getBoolean("is_mine", false);
        WindowManager w = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        Log.d("SBE/DM", dm.toString());
        // Bars span at most 45% of the screen width, reduced to 36% for a session's check-list.
        float halfScreen = dm.widthPixels * 0.45f;
        if (poll.session_id != 0 && poll.check_list) halfScreen *= 0.8f;

        for(int i=0; i<poll.allQuestions().size();i++){
            QuestionInfo question = poll.allQuestions().get(i);
            if (question.type.equals("text")) continue;
            View item = View.inflate(getActivity(), R.layout.poll_stats_item, null);
            ((TextView)item.findViewById(R.id.question_title)).setText(question.title);
            float total_answered = question.total_answered;
            if (total_answered == 0) continue;


            ViewGroup list = (ViewGroup)item.findViewById(R.id.stats_content);

            for (QuestionStats answer : question.stats){
                 if (answer.count == 0) continue;

                 View statsItem = View.inflate(getActivity(), R.layout.poll_single_answer_stats, null);
                 ((TextView)statsItem.findViewById(R.id.option_text)).setText(answer.text);
                 // The share of all answers; for example, count 3 of 12 gives 0.25. On a
                 // 1080-pixel-wide screen the span is 486 pixels, so the bar is 121.5 rounded to
                 // 122 pixels and is labeled 25%.
                 float percent = answer.count * 1.0f/ total_answered;
                 if (poll.check_list && poll.session_id != 0){
                       // For a session's check-list, the stored value is used as a 0 to 100 score
                       // instead of a share of answers.
                       percent = answer.value / 100f;
                 }
                 int width = Math.round(halfScreen * percent);
                 Log.d("SBE/Width", "A:"+answer.count+":"+total_answered+":"+width+":"+halfScreen);
                 statsItem.findViewById(R.id.option_total).getLayoutParams().width = width;

                 TextView percentView = (TextView)statsItem.findViewById(R.id.option_percent);
                 // The cast truncates, so 0.666 shows as 66%.
                 percentView.setText(String.valueOf((int)(percent * 100))+"%");
                 // With is_mine set, the bar is shown without its percentage label.
                 if (isMine) percentView.setVisibility(View.GONE);
                 list.addView(statsItem);
            }
            out.addView(item);
        }
    }
	


}
