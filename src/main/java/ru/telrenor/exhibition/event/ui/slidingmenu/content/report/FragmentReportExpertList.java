/*
 * Lists a report's speakers and then its moderators as tappable contact rows, followed by the
 * report's audience questions with like buttons. onCreateView builds the rows with ExpertAdapter
 * into a plain ViewGroup, shows the ask-question button only when the conference allows questions
 * for this report and at least one speaker, and shows a no-experts title when both lists are
 * empty. onResume subscribes to server notifications, shows any questions cached in the static
 * reportQuestions map at once, then refreshes them from the API; a "report_question" push for the
 * same report starts the same refresh. Tapping a contact row opens ProfileFragment, and the button
 * opens ReportQuestionFragment.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportQuestion;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.ServerNotificationsHandler;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FragmentReportExpertList extends BaseFragmentWithHeader implements View.OnClickListener, ServerNotificationsHandler {
	private static int mItemName = R.string.report;
	private ReportInfo mReport;
    /**
     * Static cache keyed by report id and shared by every instance, so reopening a report shows
     * the last fetched questions before the network answers.
     */
    static HashMap<Integer, JSONArray> reportQuestions = new HashMap<Integer, JSONArray>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report_expert_list, null);

		int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		ConferenceInfo event =  getEventInfo();

		LinearLayout linearLayoutReportFooter = (LinearLayout) view.findViewById(R.id.linearLayoutReportFooter);
		// The footer is hidden on every path, whether or not experts exist.
		linearLayoutReportFooter.setVisibility(View.GONE);

		View headerView = inflater.inflate(R.layout.experts_report_list_header, null);
		ViewGroup listViewExperts = (ViewGroup) view.findViewById(R.id.listViewExperts);
		// The header goes in first so the contact rows follow it; it also holds the no-experts
		// title.
		listViewExperts.addView(headerView);
		// Both adapters serve only as row factories; they are never attached to a list view.
		ExpertAdapter expertAdapter = new ExpertAdapter(getActivity(), mReport.speaker_info);
		ExpertAdapter moderatorAdapter = new ExpertAdapter(getActivity(), mReport.moderators);

        final View askQuestionButton = view.findViewById(R.id.askQuestionButton);
		askQuestionButton.setVisibility(View.GONE);
        askQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuestionFragment();
            }
        });

		if (mReport.speaker_info.size() > 0) {
			for (int i = 0; i < mReport.speaker_info.size(); i++) {
				// With a null convertView each call inflates a fresh row; the ContactInfo tag is
				// what onClick reads back.
				View v = expertAdapter.getView(i, null, null);
				listViewExperts.addView(v);
				v.setTag(mReport.speaker_info.get(i));
				v.setOnClickListener(this);
			}
            // The button becomes visible if at least one speaker has questions available;
            // otherwise it stays hidden as set above.
            for(ContactInfo info : mReport.speaker_info ){
                if( event.isQuestionsAvailable(report_id, info.id)){
                    askQuestionButton.setVisibility(View.VISIBLE);
                }
            }
		}

		// The moderator heading is added only when there is at least one moderator to put under
		// it.
		if (mReport.moderators.size() > 0) {
			View moderatorHeader = inflater.inflate(R.layout.moderator_header, null);
			listViewExperts.addView(moderatorHeader);
			for (int i = 0; i < mReport.moderators.size(); i++) {
				View v = moderatorAdapter.getView(i, null, null);
				listViewExperts.addView(v);
				v.setTag(mReport.moderators.get(i));
				v.setOnClickListener(this);
			}
		}

		// If experts haven't been added yet show appropriate message.
		if (mReport.speaker_info.size() == 0 && mReport.moderators.size() == 0) {
			// The title lives in the header view, which was added at the top even when there are
			// no rows.
			TextView textViewTitleNoExperts = (TextView) headerView.findViewById(R.id.textViewTitleNoExperts);
			textViewTitleNoExperts.setVisibility(View.VISIBLE);
			textViewTitleNoExperts.setText(R.string.no_experts_available);
			linearLayoutReportFooter.setVisibility(View.GONE);

		}
		return view;
	}

	@Override
	public void onClick(View view) {
		// Each row's tag is set to its ContactInfo in onCreateView, and the profile opens by that
		// contact's id.
		ContactInfo contactInfo = (ContactInfo) view.getTag();
		Bundle args = new Bundle();
		args.putInt("user_id", contactInfo.id);

		Fragment expertDetailFragment = new ProfileFragment();
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		if (slidingMenuActivity != null && expertDetailFragment != null) {
			expertDetailFragment.setArguments(args);

			ReportTabFragment backF = new ReportTabFragment();
			Bundle backArgs = new Bundle();
			backArgs.putInt("report_id", this.getArguments().getInt("report_id"));
			backF.setArguments(backArgs);
			// The profile is pushed on top of the sliding menu activity's content, leaving this
			// fragment under it.
			slidingMenuActivity.putContentOnTop(expertDetailFragment);
		}
	}

	@Override
	public boolean showDescription() {
		return true;
	}

    @Override
    public void onPause() {
        if( getView() != null ){
            getView().setVisibility(View.GONE);
        }

        super.onPause();
    }

    @Override
	public void onResume() {

        if( getView() != null ){
            getView().setVisibility(View.VISIBLE);
        }

		super.onResume();
		((SlidingMenuActivity)getActivity()).subscribeForServerUpdates(this);

        // Cached questions are drawn first so the list is not empty while the request runs; the
        // response then replaces them.
        JSONArray list = reportQuestions.get(mReport.id);
        if( list != null ){
            showQuestions(list);
        }

        // refresh questions
        getApiService().getReportQuestions(mReport.id, new ApiResponseRunnable() {
            @Override
            public void run() {
                // The "data" array of the response replaces both the shown list and the cached
                // entry.
                showQuestions(response.data.optJSONArray("data"));
            }
        }, null );
	}

    @Override
    public void onDestroy() {
        // The cast and the call are guarded because the activity may be null or of another type
        // when the fragment is destroyed; a failure is only logged.
        try{
            ((SlidingMenuActivity) getActivity()).unsubscribeFromServerUpdates(this);
        }
        catch (Exception ex){
            Log.e("SBE/ExperList", ex.getMessage(), ex );
        }
        super.onDestroy();
    }

    /**
     * Caches the array first, then rebuilds the question rows. Any exception, such as a missing
     * view when a response arrives after the view is gone, is caught and logged. A null list is
     * cached as null and then fails on length(), so onResume's null check skips it next time.
     */
    void showQuestions( final JSONArray list ){
        try{
            reportQuestions.put(mReport.id, list);
            ViewGroup target = (ViewGroup) getView().findViewById(R.id.question_list);
            // Clearing first keeps repeated refreshes from stacking duplicate rows.
            target.removeAllViews();
            Log.d("SBE/Question", "Size:"+list.length());

            for(int i=0; i<list.length(); ++i){
                final ReportQuestion question = new ReportQuestion(list.optJSONObject(i));
                final View v = View.inflate(getActivity(), R.layout.report_question, null);
                ((TextView)v.findViewById(R.id.text)).setText(question.text);
                ((TextView)v.findViewById(R.id.author_name)).setText(question.author_name);
                // The author line is hidden when the name is null or empty.
                if(TextUtils.isEmpty(question.author_name)){
                    v.findViewById(R.id.author_name).setVisibility(View.GONE);
                }

                ((TextView)v.findViewById(R.id.likes_count)).setText(question.likes_count+" нравится");
                target.addView(v);
                // The question travels on the likes view's tag, and the click listener reads it
                // back.
                v.findViewById(R.id.likes_count).setTag(question);
                v.findViewById(R.id.likes_count).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View likesView) {

                        // Offline taps only show a toast; no like request is sent.
                        if(NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                            ViewUtils.createToastDialog(getActivity(), "Нет подключения к Интернет", Toast.LENGTH_LONG).show();
                        }
                        else {

                            ReportQuestion q = (ReportQuestion) likesView.getTag();
                            Log.e("SBE/ReportQuestions", "Question:" + q);
                            // On response the server's "data.likes_count" replaces this row's
                            // label; if "data" is missing, optJSONObject gives null and the
                            // resulting exception is caught and logged.
                            BaseItemFragment.getApiService().postQuestionLike(mReport.id, q.id, new ApiResponseRunnable() {
                                @Override
                                public void run() {
                                    try {
                                        String likes = response.data.optJSONObject("data").optInt("likes_count") + " нравится";
                                        ((TextView) v.findViewById(R.id.likes_count)).setText(likes);
                                    } catch (Exception ex) {
                                        Log.e("SBE/ReportQuestions", ex.getMessage(), ex);
                                    }
                                }
                            }, null);
                        }
                    }
                });
            }
        }
        catch (Exception ex){
            Log.e("SBE/ReportQuestions", ex.getMessage(), ex);
        }
    }

    void openQuestionFragment(){
        Bundle params = new Bundle();
        // The report id tells the question screen which report the new question belongs to.
        params.putInt("report_id", mReport.id );
        Fragment questionFragment = new ReportQuestionFragment();
        questionFragment.setArguments(params);
        ((SlidingMenuActivity) getActivity()).putContentOnTop(questionFragment);
    }


    @Override
    public boolean canHandleServerNotification(Bundle data) {
        // Only alerts whose "alert_type" is "report_question" are claimed; a missing type gives
        // null and is declined.
        String alertType = data.getString("alert_type");
        return "report_question".equals(alertType);
    }

    @Override
    public void handleServerNotification(Bundle data, long push_id) {
        Object oid = data.get("id");
        // The id may arrive as any object, so its string form is parsed: "42" becomes 42, an
        // absent id becomes 0, and a non-numeric string throws NumberFormatException.
        int reportId = ( oid == null ) ? 0 : Integer.valueOf(oid.toString());
        if( mReport.id == reportId ) {
            getApiService().getReportQuestions(mReport.id, new ApiResponseRunnable() {
                @Override
                public void run() {
                    showQuestions(response.data.optJSONArray("data"));
                }
            }, null);
        }
    }
}
