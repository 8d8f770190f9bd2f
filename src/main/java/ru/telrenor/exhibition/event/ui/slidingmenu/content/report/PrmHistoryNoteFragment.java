/*
 * Creates a form for adding a new PRM history note to a report, using the report id from the
 * fragment arguments. The date starts at the current moment and can be changed through a date
 * picker, and the note text starts empty. Saving posts the report id, the selected date and the
 * text. The field mDate links the picker callback, the date label and the request. On success the
 * record parsed from the response is appended to the cached event info, and the screen closes once
 * the confirmation dialog is dismissed; on failure an error dialog appears and the form stays
 * open.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import ru.telrenor.exhibition.event.model.PrmHistory;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class PrmHistoryNoteFragment extends BaseItemFragment
{

	/**
	 * Only REPORT_ID and HEADER are read here; NOTE_ID has no use in the create flow.
	 */
	private static final String REPORT_ID = "report_id";
	private static final String NOTE_ID = "note_id";
	private static final String HEADER = "header";

	private static int mItemName = R.string.edit_note;

	/**
	 * Report the new note is posted to; getInt gives 0 when the key is missing, and 0 skips the
	 * title lookup.
	 */
	int report_id;
        /**
         * Starts as the current moment, and the time part is kept until the user picks a day.
         */
        Date mDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Shares its layout with the edit screen; this version fills it with defaults instead
            // of argument values.
            View out = inflater.inflate(R.layout.fragment_prm_history, container, false);
            report_id = getArguments().getInt(REPORT_ID);


            // Shown even with no report, in which case the title stays as the layout defines it.
            out.findViewById(R.id.note_report_details).setVisibility(View.VISIBLE);
            if (report_id != 0) {
                ReportInfo report = getEventInfo().findReportById(report_id);
                ((TextView)out.findViewById(R.id.note_report_title)).setText(report.title);
            }

            // Date and time at creation; if the picker is never used, the request carries this
            // exact timestamp, not midnight.
            mDate = new Date();
            showSelectedDate(out);

            out.findViewById(R.id.note_date).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDate();
                }
            });


            ((EditText)out.findViewById(R.id.note_body)).setText("");
            // The body is cleared first, so the italic hint is visible at the start.
            setItalicHint(out, R.id.note_body);


            out.findViewById(R.id.note_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes without posting anything.
                    goBack();
                }
            });
            out.findViewById(R.id.note_button_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveNote();
                }
            });

            return out;

    }


        /**
         * Reads the text when the user taps save; empty text is not rejected here and is sent as
         * is.
         */
        void saveNote()
        {
            ApiResponseRunnable okHook = new ApiResponseRunnable() {
                @Override
                public void run() {
                    Dialog d = ViewUtils.createToastDialog(getActivity(),
                            "Спасибо, запись сохранена", Toast.LENGTH_LONG);

                    // добавляем запись к мероприятию
                    // ответ содержит json-представление созданной записи
                    PrmHistory record = new PrmHistory(response.data.optString("data"));
                    // Appends, which fits only the create flow; the edit screen replaces instead.
                    getEventInfo().addPrmHistory(record);

                    // Delays leaving until the confirmation dialog closes.
                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        public void onDismiss(DialogInterface dialog) {
                            goBack();
                        }
                    });
                    d.show();
                }
            };

            // Keeps the entered text so the user can resend.
            ApiResponseRunnable failHook = new ApiResponseRunnable() {
                @Override
                public void run() {
                    ViewUtils.createToastDialog(getActivity(), "Ошибка при отправке записи", Toast.LENGTH_LONG).show();
                }
            };

            String notes = ((TextView)getView().findViewById(R.id.note_body)).getText().toString();
            // Posts under report_id; the server assigns the note id returned in the response.
            getApiService().postPrmHistory(report_id, mDate, notes,  okHook, failHook);

        }

        /**
         * Requires the host activity to be a SlidingMenuActivity.
         */
        void goBack()
        {
            ((SlidingMenuActivity) getActivity()).onBackPressed();
        }

        @Override
    	public String getHeaderTitle(Activity activity) {
    		return getArguments().getString(HEADER, "Прохождение ПРМ");
    	}

        void setItalicHint(View out, int id)
        {
            EditText edit = (EditText)out.findViewById(id);
            edit.setHintTextColor(Color.rgb(105, 105, 105));
            edit.setHint(Html.fromHtml("<i>" + edit.getHint() + "</i>"));
        }

        /**
         * Seeds the picker with the year, month and day of mDate.
         */
        void selectDate()
        {
            Calendar c = Calendar.getInstance();
            c.setTime(mDate);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener(){
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Zeroes the time fields so the result is local midnight of the picked
                            // day. For example, year 2020, monthOfYear 0, day 1 becomes 1 January
                            // 00:00.
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            mDate = cal.getTime();
                            // Refreshes the label through getView(), since the callback runs after
                            // the view exists.
                            showSelectedDate(getView());
                        }
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }

        /**
         * Takes the root view explicitly so it also works inside onCreateView.
         */
        void showSelectedDate(View out)
        {
            ((TextView)out.findViewById(R.id.note_date)).setText(Utils.formatDateHumanEn(mDate));
        }
}
