/*
 * Sends a question about a report, either to one chosen speaker or to everyone. It reads report_id
 * and speaker_id from its arguments and shows the matching speaker's card above the question form.
 * When the user asks, the text must be non-empty and the device online before the question is
 * posted with the speaker id and an anonymity flag. After a successful send the text field is
 * cleared once the confirmation is dismissed.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class ReportQuestionFragmentSend extends BaseFragmentWithHeader {

        @Override
        public String getHeaderTitle(Activity activity)
        {
            // Missing or zero speaker_id means a general question, and the title reflects that.
            int spk = getArguments().getInt("speaker_id", 0);
            return spk == 0 ? "Вопрос для всех" : "Вопрос наставнику";
        }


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
		
		
		// Uses the speaker-list layout but hides its header and shows the question form instead.
		View view = inflater.inflate(R.layout.fragment_report_question, null);
		
        view.findViewById(R.id.askQuestion).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				askQuestion();
			}
		});		
		
		
		int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		
        ViewGroup experts = (ViewGroup)view.findViewById(R.id.listViewExperts);
        View v;
        
        // Defaults to 0, which matches no speaker in the loop unless a speaker has id 0.
        int speaker_id = getArguments().getInt("speaker_id", 0);

        ExpertAdapter expertAdapter = new ExpertAdapter(getActivity(), mReport.speaker_info);
        
        if (mReport.speaker_info.size() > 0) {
        	for (int i = 0; i < mReport.speaker_info.size(); i++) {
        		// Stops at the first speaker with a matching id; when none matches, speaker stays
        		// null and no card is added.
        		if (speaker_id == mReport.speaker_info.get(i).id) {
                    speaker = mReport.speaker_info.get(i);
                    v = expertAdapter.getView(i, null, null);
                    v.setTag(mReport.speaker_info.get(i));
                    ((ViewGroup)view.findViewById(R.id.speaker_info)).addView(v);
                    break;
        		}
        	}
        }

        view.findViewById(R.id.headerWrapper).setVisibility(View.GONE);
        
        view.findViewById(R.id.questionForm).setVisibility(View.VISIBLE);
        
        return view;
	}
	
    
    
    /**
     * Checks run in order, empty text first and then connectivity; if either fails, a dialog is
     * shown and no request is made.
     */
    private void askQuestion() {
        final EditText questionView = (EditText) getView().findViewById(R.id.question);
        final String text = questionView.getText().toString();
        
        // isEmpty is true only for null or zero length, so text made only of whitespace is still
        // sent.
        if (TextUtils.isEmpty(text)) {
        	ViewUtils.createToastDialog(getActivity(), "Пожалуйста, добавьте текст сообщения", Toast.LENGTH_LONG).show();
            return;
        }

        if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
            ViewUtils.createToastDialog(getActivity(), R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
            return;
        }

        int report_id = mReport.id;

        Runnable successHook = new Runnable() {
            @Override
            public void run() {

            	Dialog d = ViewUtils.createToastDialog(getActivity(),
            			"Спасибо, ваш вопрос отправлен", Toast.LENGTH_LONG);
            	// The field is cleared only after the user dismisses the confirmation; on failure
            	// the text stays for a retry.
            	d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						questionView.setText("");						
					}
				});
            	d.show();
            }
        };
        Runnable failureHook = new Runnable() {

            @Override
            public void run() {
            	ViewUtils.createToastDialog(getActivity(), getString(R.string.failed_send_question), Toast.LENGTH_LONG).show();
            }
        };
        
        // The checkbox is read at send time, so the state when sending decides anonymity.
        boolean anonymous = ((CheckBox)getView().findViewById(R.id.anonymous)).isChecked();
        
        // A null speaker is sent as id 0, meaning the question is addressed to everyone.
        getApiService().postQuestionToReport(report_id, text, speaker == null ? 0 : speaker.id, anonymous, successHook, failureHook);
    }
}
