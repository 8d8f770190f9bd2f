/*
 * Builds a two-level accordion from the event's FAQ data. Each FaqSectionInfo becomes a
 * collapsible section holding its questions, and each question reveals an HTML answer in a
 * WebView. All views are inflated and filled up front in onCreateView; the click listeners only
 * toggle visibility, arrows and background colours. Links tapped in any answer leave the app
 * through one shared WebViewClient.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.FaqItem;
import ru.telrenor.exhibition.event.model.FaqSectionInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/** Shows the FAQ sections in a sliding panel (a tab item) */
public class HelpFragment extends BaseItemFragment {

   private static int mItemName = R.string.item_help;
   private static int mItemIcon = R.drawable.ic_menu_help;
   private static int mItemIconSmall = R.drawable.ic_menu_help_small;

   /**
    * The menu entry appears only when the event's content visibility enables the help FAQ.
    */
   public static boolean isVisibleForUser(){
      return getEventInfo().contentVisibility.getHelpFaq();
   }

   public static String TRIANGLE_RIGHT = "\u25ba";
   public static String TRIANGLE_DOWN = "\u25bc";

   ImageLoader imgLoader;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated with attachToRoot false here and below, because every section and question is
      // added to its parent explicitly with addView.
      View out = inflater.inflate(R.layout.fragment_faq, container, false);

      imgLoader = EventApplication.getInstance().getLargeImageLoader();

      ViewGroup sectionsList = (ViewGroup) out.findViewById(R.id.faq_list);

      // Both drawables are fetched once and shared by every section title, which only swaps
      // between them.
      final Drawable rightTriangle =  getActivity().getResources().getDrawable(R.drawable.triangle_right_smaller);
      final Drawable downTriangle = getActivity().getResources().getDrawable(R.drawable.triangle_down_smaller);

      // One client instance serves every answer WebView, since it keeps no per-view state.
      CustomWebViewClient ccl = new CustomWebViewClient();

      for (final FaqSectionInfo faqSection : getEventInfo().faq_sections) {
         View sectionItem = inflater.inflate(R.layout.faq_section, container, false);
         final TextView sectionTitle = (TextView) sectionItem.findViewById(R.id.section_title);
         sectionTitle.setText(faqSection.section);
         sectionTitle.setCompoundDrawablesWithIntrinsicBounds(rightTriangle, null, null, null);

         final ViewGroup questionList = (ViewGroup) sectionItem.findViewById(R.id.faq_section_list);

         // Sections start collapsed with the right arrow. The first tap expands the section and
         // shows the down arrow, and the next tap collapses it again.
         questionList.setVisibility(View.GONE);

         sectionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(questionList.getVisibility() == View.GONE){
                  questionList.setVisibility(View.VISIBLE);
                  sectionTitle.setCompoundDrawablesWithIntrinsicBounds(downTriangle, null, null, null);
               } else {
                  questionList.setVisibility(View.GONE);
                  sectionTitle.setCompoundDrawablesWithIntrinsicBounds(rightTriangle, null, null, null);
               }
            }
         });

         for (FaqItem faq : faqSection.questions) {
            View faqItem = inflater.inflate(R.layout.faq_question_item, container, false);

            TextView qTitle = (TextView) faqItem.findViewById(R.id.faq_question_title);
            qTitle.setText(faq.title);

            WebView webViewContent = (WebView) faqItem.findViewById(R.id.faq_question_text);
            webViewContent.getSettings().setJavaScriptEnabled(true);
            webViewContent.setWebViewClient(ccl);
            // Each answer's HTML is loaded while the panel is built, even though its WebView stays
            // hidden until the question is tapped.
            webViewContent.loadDataWithBaseURL(null, ViewUtils.hackImg(faq.text), "text/html", "utf-8", null);
            webViewContent.setVisibility(View.GONE);

            qTitle.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // The answer and separator are found through the title's parent, so the title,
                  // faq_question_text and faq_question_text_sep must stay siblings in
                  // faq_question_item.
                  View text = ((View) view.getParent()).findViewById(R.id.faq_question_text);
                  View textSep = ((View) view.getParent()).findViewById(R.id.faq_question_text_sep);

                  if(text.getVisibility() == View.GONE){
                     text.setVisibility(View.VISIBLE);
                     textSep.setVisibility(View.VISIBLE);
                     // Open questions get the darker grey (218) and closed ones the lighter grey
                     // (241).
                     view.setBackgroundColor(Color.rgb(218,218,218));
                  } else {
                     text.setVisibility(View.GONE);
                     textSep.setVisibility(View.GONE);
                     view.setBackgroundColor(Color.rgb(241,241,241));
                  }
               }
            });
            questionList.addView(faqItem);
         }

         sectionsList.addView(sectionItem);
      }

      return out;
   }

   /**
    * As on the about page, returning true keeps the WebView from navigating and hands the URL to
    * an ACTION_VIEW activity.
    */
   private class CustomWebViewClient extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
         startActivity(i);
         return true;
      }
   }

}
