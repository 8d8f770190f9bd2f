/*
 * Renders one poll as a step-through form, one question at a time, and posts the collected
 * answers. onCreateView looks up the poll from the poll_id argument, fills the title and
 * description, and calls normalVote. normalVote builds a header and an answer wrapper for each
 * question and wires Back and Next buttons that show and hide those pairs by child index. The
 * start button swaps the intro views for the question list. On the last question, submitPoll
 * gathers every tagged answer control into a JSON object keyed by question id, checks
 * completeness, and passes it to onPollFormSubmitted, which posts it and reports the outcome.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.model.AnswerInfo;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.QuestionInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.gpr2017.R;

public class PollFormFragment extends BaseItemFragment {
	

	private static int mItemName = R.string.item_votings;

	private RadioButtonItem[][] mRadioButtonMatrix;
	private boolean mIsFinal;
	/**
	 * Poll being shown. It is set in onCreateView and again in getHeaderTitle, and it is read by
	 * the click handlers, the success hook and ReportDetailsClickListener.
	 */
	PollInfo poll;
    /**
     * Report linked through poll.report_id, and it may be null. The first question's Back handler
     * re-shows the report details only when this is non-null.
     */
    ReportInfo report;


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		final View out = inflater.inflate(R.layout.fragment_poll_form, container,
				false);
		
		// Requires a poll_id argument naming an existing poll, since the result is dereferenced at
		// once with no null check.
		poll = getEventInfo().findPollById(getArguments().getInt("poll_id"));
		
		ViewGroup list = (ViewGroup) out.findViewById(R.id.poll_list_body);
		
		mIsFinal = poll.is_final;

        report = getEventInfo().findReportById(poll.report_id);
        // Report details start hidden, and only the first question's Back button makes them
        // visible again.
        out.findViewById(R.id.poll_report_details).setVisibility(View.GONE);

       TextView description = ((TextView)out.findViewById(R.id.poll_description));
        if (!TextUtils.isEmpty(poll.description)) {
            // Html.fromHtml drops markup and decodes entities, and the text is then trimmed so
            // leading and trailing blank lines from block tags are not shown.
            String parsed = Html.fromHtml(poll.description).toString().trim().replaceAll("^\\s+", "").replaceAll("\\s+$","");
            description.setText (parsed);
        }
        else {
            description.setText ("");
            // An empty description hides the view instead of leaving a blank line.
            description.setVisibility(View.GONE);
        }

        ((TextView)out.findViewById(R.id.poll_title)).setText(poll.title );

        // All question views are built up front and navigation only toggles visibility, so answers
        // entered on earlier questions stay in their views until submit reads them.
        normalVote(poll, list, container, inflater);


        View startPollButton = out.findViewById(R.id.start_poll_button);

       out.findViewById(R.id.poll_list_body).setVisibility(View.GONE);


        // Start hides the intro views and shows the list. The first question pair is already
        // visible because normalVote hid only the pairs after it.
        startPollButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v){
                out.findViewById(R.id.start_poll_button).setVisibility(View.GONE);
                out.findViewById(R.id.poll_title).setVisibility(View.GONE);
                out.findViewById(R.id.poll_list_body).setVisibility(View.VISIBLE);
                out.findViewById(R.id.poll_description).setVisibility(View.GONE);
                out.findViewById(R.id.poll_report_details).setVisibility(View.GONE);

            }
        });
		
		
		return out;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

    /**
     * For each question from goodQuestions, adds a header and an answer wrapper to list. The
     * controls depend on question.type: text gets an EditText, checkbox gets a CheckBox per
     * answer, and radio gets a RadioButton per answer inside a new RadioGroup. Any other type gets
     * no controls. Every control is tagged with QUESTION:<id> under question_text and PollAnswer
     * under question_title, and choice controls also carry the answer id under question_number.
     * The Next handler and submitPoll find and read answers only through these tags.
     */
    private void normalVote(PollInfo poll, ViewGroup list, ViewGroup container, LayoutInflater inflater){
        // goodQuestions() is called again on every pass, so it must return the same list in the
        // same order each time for the numbering and the index math to agree.
        final int totalQuestions = poll.goodQuestions().size();
        // Each question adds two children to the list: its header and its answer wrapper
        for (int counter=0; counter<totalQuestions; counter++) {
            QuestionInfo question = poll.goodQuestions().get(counter);
            // Numbering is 1-based. For counter 0 of 5 questions, the header shows 1 and 5 around
            // the header and from strings.
            View item = inflater. inflate(R.layout.poll_question_item, container, false);
            ((TextView)item.findViewById(R.id.question_number)).setText(getString(R.string.poll_question_header)+" "+(counter+1)+" "+getString(R.string.poll_question_from)+" "+totalQuestions);
            ((TextView)item.findViewById(R.id.question_title)).setText(question.title);
            ((TextView)item.findViewById(R.id.question_text)).setText(question.question);
            list.addView(item);
            // A final copy so the click listeners below capture this question's index.
            final int position = counter;

            // Only the first question's header and wrapper stay visible, and the rest are revealed
            // one at a time by Next.
            if (counter>0){
               item.setVisibility(View.GONE);
            }


            final ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.answer_group_wrapper,container, false);
            list.addView(wrapper);
            if (counter>0){
               wrapper.setVisibility(View.GONE);
            }

            if ("text".equals(question.type)){
                ViewGroup group = (ViewGroup)wrapper.findViewById(R.id.options_selector_wrapper);
                // The hint is italicized by wrapping it in an i tag for Html.fromHtml.
                EditText answerView = (EditText)inflater.inflate(R.layout.answer_text, null, false);
                answerView.setHint(Html.fromHtml("<i>Введите текст ответа</i>"));

                // Text answers get no question_number tag, because their value is the typed text
                // itself.
                answerView.setTag(R.id.question_text, "QUESTION:"+question.id);
                answerView.setTag(R.id.question_title, "PollAnswer");
                answerView.setTypeface(TypefaceGetter.getTypeface(getActivity(), 2));
                group.addView(answerView);
                group.addView(inflater.inflate(R.layout.simple_gap, null));
            }
            else
            if ("checkbox".equals(question.type)){
                ViewGroup group = (ViewGroup)wrapper.findViewById(R.id.options_selector_wrapper);
                int k = 0;
                for(AnswerInfo answer: question.answers){
                    // A separator and a gap go before every option except the first, so separators
                    // appear only between options.
                    if (k>0){
                        group.addView(inflater.inflate(R.layout.list_separator, null));
                        group.addView(inflater.inflate(R.layout.simple_gap, null));
                    }
                    k++;
                    CheckBox answerView = (CheckBox)inflater.inflate(R.layout.answer_checkbox, null, false);

                    answerView.setTag(R.id.question_text, "QUESTION:"+question.id);
                    answerView.setText(answer.text);
                    answerView.setTag(R.id.question_number, String.valueOf(answer.id));
                    answerView.setTag(R.id.question_title, "PollAnswer");
                    answerView.setTypeface(TypefaceGetter.getTypeface(getActivity(), 2));
                    group.addView(answerView);
                    group.addView(inflater.inflate(R.layout.simple_gap, null));

                }
            }
            else
            if ("radio".equals(question.type)){

                // The RadioGroup makes the buttons mutually exclusive. Separator and gap views are
                // added into the same group.
                RadioGroup group = new RadioGroup(getActivity());
                int k=0;
                for(AnswerInfo answer: question.answers){
                    if (k>0){
                        group.addView(inflater.inflate(R.layout.list_separator, null));
                        group.addView(inflater.inflate(R.layout.simple_gap, null));
                    }
                    k++;
                    RadioButton answerView = (RadioButton)inflater.inflate(R.layout.answer_radio, null, false);
                    answerView.setTypeface(TypefaceGetter.getTypeface(getActivity(), 2));
                    // RadioGroup tracks the checked button by view id, so each inflated button
                    // needs a unique id.
                    answerView.setId(ViewUtils.generateViewId());
                    group.addView(answerView);
                    answerView.setText(answer.text);
                    answerView.setTag(R.id.question_text, "QUESTION:"+question.id);
                    answerView.setTag(R.id.question_number, String.valueOf(answer.id));
                    answerView.setTag(R.id.question_title, "PollAnswer");
                    answerView.setTypeface(TypefaceGetter.getTypeface(getActivity(), 2));
                    group.addView(inflater.inflate(R.layout.simple_gap, null));

                }
                ((ViewGroup)wrapper.findViewById(R.id.options_selector_wrapper)).addView(group);
            }

            // PROCESSING BUTTONS
            final Button submitButton = (Button)wrapper.findViewById(R.id.poll_form_submit);
            final Button prevButton = (Button)wrapper.findViewById(R.id.poll_form_back);
            // Final copies so the anonymous listeners below capture the current question and list.
            final QuestionInfo question_ = question;
            final ViewGroup list_ = list;
            // On the first question Back leaves the form, so its label is changed to the
            // back-to-description string.
            if (counter == 0){
               prevButton.setText(getString(R.string.poll_back_description));
            }

            // The last question's button submits the whole poll instead of advancing. It skips the
            // per-question check because submitPoll validates every question.
            if (counter == totalQuestions-1){
                submitButton.setText(R.string.action_vote);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        submitPoll(poll, true);
                    }
                });
            }
            else{
                 submitButton.setText(R.string.poll_next);
                 submitButton.setOnClickListener(new View.OnClickListener(){
                          public void onClick (View v){
                              // Searches only this question's wrapper, so only its own controls
                              // are checked.
                              List<View> answers =  ViewUtils.getViewsByTag(wrapper, R.id.question_title, "PollAnswer");
                              List<String>allViewAnswers = new ArrayList<String>();
                              // The question counts as answered when any control yields nonblank
                              // text: the typed text for an EditText, or the answer id tag for a
                              // checked radio button or checkbox.
                              boolean hasAnswerInThisGroup = false;
                              for (View oneAnswer : answers){
                                  String text = null;
                                  if(oneAnswer instanceof EditText){
                                      text = ((EditText)oneAnswer).getText().toString();
                                  }
                                  else
                                  if(oneAnswer instanceof RadioButton && ((RadioButton)oneAnswer).isChecked()){
                                      text = (String)oneAnswer.getTag(R.id.question_number);

                                  }
                                  else
                                  if(oneAnswer instanceof CheckBox && ((CheckBox)oneAnswer).isChecked()){
                                      text = (String)oneAnswer.getTag(R.id.question_number);
                                  }


                                  if (text != null && text.trim().length() > 0){
                                      hasAnswerInThisGroup = true;
                                  }
                              }
                              if (!hasAnswerInThisGroup){
                                  // The warning depends on the question type, and an unrecognized
                                  // type shows an empty message.
                                  String alertMessage = "";
                                  if ("text".equals(question_.type)) alertMessage = getString(R.string.poll_enter_answer);
                                  if ("checkbox".equals(question_.type)) alertMessage = getString(R.string.poll_select_one_or_more);
                                  if ("radio".equals(question_.type)) alertMessage = getString(R.string.poll_select_one_option);
                                  ViewUtils.createToastDialog(getActivity(), alertMessage, Toast.LENGTH_LONG).show();
                              }
                              else{
                                  // Pairs sit at 2*position and 2*position+1. For position 1 this
                                  // hides children 2 and 3 and shows 4 and 5, the next question.
                                  // This branch exists only when a next question exists, so
                                  // 2*position+3 is in range as long as the list holds only these
                                  // pairs.
                                  list_.getChildAt(position*2).setVisibility(View.GONE);
                                  list_.getChildAt(position*2+1).setVisibility(View.GONE);
                                  list_.getChildAt(position*2+2).setVisibility(View.VISIBLE);
                                  list_.getChildAt(position*2+3).setVisibility(View.VISIBLE);
                              }
                          }
                 });
            }

            prevButton.setOnClickListener(new View.OnClickListener() {
                          public void onClick(View v) {
                              // Back from the first question restores the intro: the start button,
                              // description and title become visible and the question list is
                              // hidden.
                              if (position == 0){

                                  View out = getView();
                                  out.findViewById(R.id.start_poll_button).setVisibility(View.VISIBLE);

                                  out.findViewById(R.id.poll_list_body).setVisibility(View.GONE);
                                  out.findViewById(R.id.poll_description).setVisibility(View.VISIBLE);
                                  out.findViewById(R.id.poll_title).setVisibility(View.VISIBLE);
                                  if (report!= null){
                                      out.findViewById(R.id.poll_report_details).setVisibility(View.VISIBLE);

                                  }

                              }
                              else{
                                  // Mirror of Next. For position 2 this hides children 4 and 5 and
                                  // shows 2 and 3.
                                  list_.getChildAt(position*2).setVisibility(View.GONE);
                                  list_.getChildAt(position*2+1).setVisibility(View.GONE);
                                  list_.getChildAt(position*2-2).setVisibility(View.VISIBLE);
                                  list_.getChildAt(position*2-1).setVisibility(View.VISIBLE);
                              }
                          }
                });

        }
    }


    /**
     * Builds the answer object from every tagged control under the fragment's root view, then
     * checks completeness. Keys are question ids as strings. Choice questions map to an array of
     * checked answer ids as integers, and text questions map to the typed string. If
     * needAllAnswers is set and any question is unanswered, a toast is shown and nothing is sent.
     * Otherwise the object goes to onPollFormSubmitted.
     */
    void submitPoll(final PollInfo poll, boolean needAllAnswers){
        JSONObject result = new JSONObject();

        List<View> answers =  ViewUtils.getViewsByTag((ViewGroup)getView(), R.id.question_title, "PollAnswer");
        for (View oneAnswer : answers){
            // The tag has the form QUESTION:<id>, so parts[1] is the question id used as the JSON
            // key.
            String []parts = ((String)oneAnswer.getTag(R.id.question_text)).split(":");
            JSONArray myAnswers = result.optJSONArray(parts[1]);
            // The first control seen for a question creates its empty array. A choice question
            // with nothing checked therefore still gets its key, holding an empty array that the
            // check below treats as unanswered.
            if (myAnswers == null ){
                myAnswers = new JSONArray();
                try{
                  result.putOpt(parts[1], myAnswers);
                }
                catch(JSONException e){
                    e.printStackTrace();
                    ExeptionsHandler.getInstance().handleException(getActivity(), e);
                }
            }
            if(oneAnswer instanceof EditText){
                try {
                    // For a text question, putOpt overwrites the array placed above with the typed
                    // string.
                    result.putOpt(parts[1], ((EditText)oneAnswer).getText().toString() );
                }
                catch(JSONException e){
                    e.printStackTrace();
                    ExeptionsHandler.getInstance().handleException(getActivity(), e);
                }

            }
            else
            if(oneAnswer instanceof RadioButton && ((RadioButton)oneAnswer).isChecked()){
                // Answer ids were stored as strings in the tag and are turned back into integers
                // for the payload; for example, tag "17" becomes 17.
                myAnswers.put(Integer.valueOf((String)oneAnswer.getTag(R.id.question_number)));
            }
            else
            if(oneAnswer instanceof CheckBox && ((CheckBox)oneAnswer).isChecked()){
                myAnswers.put(Integer.valueOf((String)oneAnswer.getTag(R.id.question_number)));
            }
        }

        // Check if need all answers
        boolean allAnswered = true;
        // A question counts as unanswered if its key is missing, if it is a text question whose
        // answer is blank, or, for other questions, if its value is not an array or the array is
        // empty.
        for (QuestionInfo question : poll.goodQuestions()){
            String questId = String.valueOf(question.id);
            Object myAnswer = result.opt(questId);
            if (myAnswer == null){
                allAnswered = false;
                break;
            }
            if ("text".equals(question.type) && myAnswer.toString().trim().length()>0 ) continue;
            if (!(myAnswer instanceof JSONArray)){
                allAnswered = false;
                break;
            }
            if (((JSONArray)myAnswer).length() == 0){
                allAnswered = false;
                break;
            }

        }

        // Passing false for needAllAnswers skips the completeness toast and sends whatever was
        // collected.
        if (!allAnswered && needAllAnswers){
            ViewUtils.createToastDialog(getActivity(), getActivity().getString(R.string.all_questions_are_mandatory), Toast.LENGTH_LONG ).show();
        }
        else
          onPollFormSubmitted(result, poll.id);

    }




    /**
     * Sends the answers for poll_id through the activity's ApiService. With no connection it only
     * shows a toast. Otherwise it shows a spinner dialog and posts, and either hook dismisses the
     * dialog. Both hooks read the field poll, not poll_id.
     */
    public void onPollFormSubmitted(JSONObject result, int poll_id){
        final JSONObject result_ = result;
        ApiService apiService = ((SlidingMenuActivity)getActivity()).getApiService();
        int status = NetworkUtil.getConnectivityStatus(getActivity());
        if (status == NetworkUtil.TYPE_NOT_CONNECTED){
           ViewUtils.createToastDialog(getActivity(), getString(R.string.no_network_connection_here), Toast.LENGTH_LONG).show();
        }
        else{
           final ProgressDialog progressDialog = new ProgressDialog(getActivity()) ;
           progressDialog.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.ic_rotation));
           progressDialog.setIndeterminate(true);
           progressDialog.setMessage(getString(R.string.poll_submit_wait));
           progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           // Not cancelable, so the dialog stays up until a hook dismisses it.
           progressDialog.setCancelable(false);
           ApiResponseRunnable successHook = new ApiResponseRunnable(){

            public void run() {

                 // The cached poll is marked closed and answered before the poll list is
                 // refreshed.
                 poll.setClosed(true);
                 poll.is_answered = true;
                 progressDialog.dismiss();
                 // Check-list polls show the calcCheckList average as a percentage. Other polls
                 // show a fixed message, and participants also see their bonus points when
                 // bonus_points is nonzero.
                 if (poll.check_list){
                     String result_percent = calcCheckList(poll, result_);
                     ViewUtils.createToastDialog(getActivity(),
                                 "Эффективность практики составляет "+result_percent+"%",
                                 Toast.LENGTH_LONG, R.drawable.ic_mark_green).show();
                 }
                 else{
                     if (getUserInfo().me.role.equals(UserRole.PARTICIPANT)){
                          String pointsText = "";
                          if (poll.bonus_points != 0 ) pointsText = "\nВам начислено "+poll.bonus_points+" баллов";

                          ViewUtils.createToastDialog(getActivity(),
                                 "Спасибо за участие."+pointsText,
                                 Toast.LENGTH_LONG, R.drawable.ic_mark_green).show();
                     }
                     else{
                          ViewUtils.createToastDialog(getActivity(),
                                 "Спасибо за участие.",
                                 Toast.LENGTH_LONG, R.drawable.ic_mark_green).show();

                     }
                 }
                 // Once the poll list is refreshed, the menu is unlocked. The screen then either
                 // pops back, when opened with a nonzero poll_id, or is replaced by
                 // VotingsFragment.
                 getApiService().getUpdateForPolls(new Runnable(){
                       public void run(){
                           ((SlidingMenuActivity)getActivity()).unLockMenu();
                           if (getArguments().getInt("poll_id") != 0) {
                                getActivity().onBackPressed();
                           }
                           else{

                              ((SlidingMenuActivity)getActivity()).replaceContentOnTop(new VotingsFragment());
                           }
                       }
                 });

            }
         };
         ApiResponseRunnable failHook = new ApiResponseRunnable() {
            @Override
            public void run() {

                progressDialog.dismiss();

                // A message supplied by the server is shown when present; otherwise a generic
                // failure string is shown.
                String message = getApiMessage();

                if (message != null) {
                    ViewUtils.createToastDialog(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    ViewUtils.createToastDialog(getActivity(), getString(R.string.poll_submit_failed), Toast.LENGTH_LONG).show();
                }
            }
        };


        // The dialog is shown before posting so it is already up when either hook runs and
        // dismisses it.
        progressDialog.show();
        apiService.postPollAnswers(result, poll_id, successHook, failHook);
      }

    }

    /**
     * Averages the value of every checked option across choice questions. For each key in result,
     * it finds the question with that id among goodQuestions and adds the value of each answer
     * whose id appears in the key's array. Example: checked options worth 100 and 50 give total
     * 150, count 2 and result 75.0. With nothing checked, count stays 0 and the result is 0.0. On
     * a JSONException the default string is returned.
     */
    String calcCheckList(PollInfo poll, JSONObject result){
        String s="0.0";
        try{
           Iterator<String> keys = result.keys();
           int total = 0;
           int count = 0;
           while( keys.hasNext() ){
              String k = keys.next();
              // Keys come from question ids, so they parse as ints and can be matched against
              // question.id.
              int q_id = Integer.valueOf(k);
              // A text answer is a string and has no option values to count.
              if (result.optJSONArray(k) == null) continue;
              JSONArray options = (JSONArray)result.get(k);

              for (QuestionInfo question : poll.goodQuestions()){
                 if (question.id == q_id){
                     for (AnswerInfo variant : question.answers){
                          for(int j=0; j<options.length(); j++){
                             int a_id = options.optInt(j);
                             if (a_id == variant.id){count++; total += variant.value;}
                          }
                       }
                 }
              }

           }
           // The count check avoids dividing by zero when no option was matched.
           float res = (count == 0) ? 0.0f : total * 1.0f / count;
          // Formatted to one decimal place using the device's default locale.
          s = String.format( "%.1f", res);
        }
        catch(JSONException ex){
             Log.e("SBE/CalcCheck", "Error:"+ex.getMessage(), ex);

        }
       return s;
    }

    
    /**
     * Looks the poll up again from the poll_id argument instead of relying on the field, then
     * picks one of two fixed titles depending on check_list.
     */
    public String getHeaderTitle (Activity activity){
        poll = getEventInfo().findPollById(getArguments().getInt("poll_id"));
        return poll.check_list? "Чек-лист": "Опрос";
    }
}
