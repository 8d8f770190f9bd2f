/*
 * Lists the speakers of a report who can currently receive questions, each as a clickable row.
 * Tapping a row, or the general ask button, pushes the question-sending screen on top. That screen
 * gets the report id and the chosen speaker's id, or 0 for a question to everyone.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

public class ReportQuestionFragment extends BaseFragmentWithHeader {

	/**
	 * Идентификатор элемента меню
	 */
	private static int mItemName = R.string.report_question;

	/**
	 * Доклад, к которому задаём вопрос
	 */
	private ReportInfo mReport;

	ContactInfo speaker = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		
		// Inflated without a parent; the same layout is reused by the send screen with other
		// sections visible.
		View view = inflater.inflate(R.layout.fragment_report_question, null);
		
		int report_id = getArguments().getInt("report_id");
		// Report is resolved through the application singleton; mReport stays set for
		// selectSpeaker.
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		
		ConferenceInfo event = getEventInfo();

        ViewGroup listViewExperts = (ViewGroup)view.findViewById(R.id.listViewExperts);
        View v;

        // The adapter only builds row views; rows are added straight into a plain ViewGroup, so
        // every row is created up front.
        ExpertAdapter expertAdapter = new ExpertAdapter(getActivity(), mReport.speaker_info);
        
        if (mReport.speaker_info.size() > 0) {
        	for (int i = 0; i < mReport.speaker_info.size(); i++) {
        		// Speakers for whom questions are not available get no row.
        		if (event.isQuestionsAvailable(report_id, mReport.speaker_info.get(i).id)) {
        			v = expertAdapter.getView(i, null, null);
		            listViewExperts.addView(v);
		            // The tag carries the ContactInfo so the click handler can recover which
		            // speaker was tapped.
		            v.setTag(mReport.speaker_info.get(i));
		            v.setOnClickListener( new View.OnClickListener() {
		            	@Override
		            	public void onClick(View v) {
		            		selectSpeaker((ContactInfo)v.getTag(), v);
		            	}
		            });
        		}
        	}
        }
        
        view.findViewById(R.id.askQuestionButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null selection produces speaker_id 0, which the next screen treats as a
				// question to everyone.
				selectSpeaker(null, null);
			}
		});
        
        
        return view;
	}
	
	
	
	

    /**
     * Records the selection, packs report id and speaker id, and pushes the send screen onto the
     * activity's content stack.
     */
    void selectSpeaker(ContactInfo selected, View v)
    {
        speaker = selected;
        Bundle params = new Bundle();
        params.putInt("report_id", mReport.id);
        params.putInt("speaker_id", selected == null ? 0 : selected.id);
        Fragment questionFragment = new ReportQuestionFragmentSend();
        questionFragment.setArguments(params);
        ((SlidingMenuActivity)getActivity()).putContentOnTop(questionFragment);

    }        
    
    

   

}
