/*
 * Shows the event's organizer contacts, a formatted contacts text and, when enabled, a form for
 * sending a help question. onCreateView adds one inflated row per organizer to org_list and
 * renders contacts_text in a WebView whose links are handed to outside apps. It also wires the
 * send button to ApiService.postHelpQuestion.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.OrganizatorInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class OrgContactsFragment extends BaseItemFragment {
    private static int mItemName = R.string.item_contacts;
    private static int mItemIcon = R.drawable.ic_menu_contacts;
    private static int mItemIconSmall = R.drawable.ic_menu_contacts_small;

	/**
	 * Reads the contacts flag of the event's content visibility settings.
	 */
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getContacts();
	}

    /**
     * Every link tapped in the contacts text goes to an external ACTION_VIEW handler; a link that
     * no app opens is ignored. Returning true stops the WebView from loading it itself.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // no app can open this link
            }
            return true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View out = inflater.inflate(R.layout.slidingmenu_contacts, null);

        ViewGroup list = (ViewGroup) out.findViewById(R.id.org_list);


        for(OrganizatorInfo org: getEventInfo().organizators){
            // Inflated against container for its layout parameters but not attached to it. The row
            // is added to org_list instead, in the order of the organizators list.
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.help_org_item, container, false);

            ((TextView) row.findViewById(R.id.org_last_name)).setText(org.full_name);
            ((TextView) row.findViewById(R.id.org_name)).setText(org.getName());
            ((TextView) row.findViewById(R.id.org_contact_phone)).setText(org.contact_phone);
            ((TextView) row.findViewById(R.id.org_contact_email)).setText(org.contact_email);
            ((TextView)row.findViewById(R.id.org_job_title)).setText(org.job_title);
            list.addView(row);
        }

        EditText helpField = (EditText)out.findViewById(R.id.help_question);
        // Sets the hint again wrapped in <i>, so it shows in italics. The layout must define a
        // hint for getHint() to return text here.
        helpField.setHint(Html.fromHtml("<i>"+helpField.getHint().toString()+"</i>"));

        out.findViewById(R.id.help_question_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is looked up again from out when the button is clicked. Text that is
                // blank after trimming only triggers a Russian prompt asking for a question.
                EditText helpField = (EditText) out.findViewById(R.id.help_question);
                String questionText = helpField.getText().toString();
                if (questionText == null || TextUtils.isEmpty(questionText.trim()))
                    ViewUtils.createToastDialog(getActivity(),
                            "Пожалуйста, напишите ваш вопрос",
                            Toast.LENGTH_LONG).show();
                else {
					// The confirmation is shown before postHelpQuestion is called, and the field
					// is cleared right after, with no check of the call's outcome.
					ViewUtils.createToastDialog(getActivity(),
                            getString(R.string.question_sent_to_organizators),
                            Toast.LENGTH_LONG).show();
                    ApiService api = EventApplication.getInstance().getApiService();
                    api.postHelpQuestion(questionText);
                    helpField.setText("");
                }
            }
        });

        String contacts_html = getEventInfo().contacts_text;
        WebView webViewContent = (WebView) out.findViewById(R.id.org_formatted_text);
        // JavaScript is enabled for the contacts HTML, which passes through ViewUtils.hackImg and
        // is loaded as UTF-8 text/html with a null base URL.
        webViewContent.getSettings().setJavaScriptEnabled(true);
        webViewContent.setWebViewClient(new CustomWebViewClient());
        webViewContent.loadDataWithBaseURL(null, ViewUtils.hackImg(contacts_html), "text/html", "utf-8", null);

        // The question form stays visible unless the helpQuestions visibility flag is off.
        if (!getEventInfo().contentVisibility.getHelpQuestions()) {
            out.findViewById(R.id.help_question_wrapper).setVisibility(View.GONE);
        }
        return out;
    }
}
