/*
 * Creates an edit form for an existing PRM history note, filled from the fragment arguments:
 * report id, note id, note text and a date string. The user changes the date through a date picker
 * and the text in an edit field, then saves by posting the update under the note id. The field
 * mDate is shared by the picker callback, the date label and the save call, so the date shown is
 * the date sent. On success the cached history entry is replaced with the record parsed from the
 * response, and the screen closes once the confirmation dialog is dismissed; on failure an error
 * dialog appears and the form stays open.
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

public class PrmEditHistoryNoteFragment extends BaseItemFragment
{

	/**
	 * Keys read from the arguments bundle; the note text and date are read under the literal keys
	 * "notes" and "date" instead.
	 */
	private static final String REPORT_ID = "report_id";
	private static final String NOTE_ID = "note_id";
	private static final String HEADER = "header";

	private static int mItemName = R.string.edit_note;

	/**
	 * Report the note is attached to; zero skips the report title lookup.
	 */
	int report_id;
        /**
         * Server id of the note being edited; it is what the update request is keyed by, not
         * report_id.
         */
        int mNoteId;
        /**
         * Selected date: parsed from the arguments, replaced by the picker, sent on save.
         */
        Date mDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflates the same layout as the create-note screen; only the initial values and the
            // save call differ.
            View out = inflater.inflate(R.layout.fragment_prm_history, container, false);
            Bundle args = getArguments();
            // getInt yields 0 when the key is absent, which leads to the title lookup being
            // skipped below.
            report_id = args.getInt(REPORT_ID);
            String notes = args.getString("notes");
            String date = args.getString("date");
            mNoteId = args.getInt(NOTE_ID);


            // The details block is shown whether or not a report is set; only the title text
            // depends on report_id.
            out.findViewById(R.id.note_report_details).setVisibility(View.VISIBLE);
            if (report_id != 0) {
                ReportInfo report = getEventInfo().findReportById(report_id);
                ((TextView)out.findViewById(R.id.note_report_title)).setText(report.title);
            }

            // Must run before showSelectedDate and before any selectDate call, since both read
            // mDate.
            mDate = Utils.parseDate(date);
            showSelectedDate(out);

            out.findViewById(R.id.note_date).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDate();
                }
            });

            EditText noteBody = (EditText)out.findViewById(R.id.note_body);
            noteBody.setText(notes);
            // Applied after the text is set; the italic hint only shows when the loaded note text
            // is empty.
            setItalicHint(out, R.id.note_body);

            out.findViewById(R.id.note_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaves without sending anything, so unsaved edits are dropped.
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
         * Reads the note text at tap time and sends it with the current mDate; the hooks run when
         * the request completes.
         */
        void saveNote()
        {
            // The server echoes the updated record as a JSON string under "data", which is parsed
            // into a PrmHistory.
            ApiResponseRunnable okHook = new ApiResponseRunnable() {
                @Override
                public void run() {
                    Dialog d = ViewUtils.createToastDialog(getActivity(),
                            "Спасибо, запись сохранена", Toast.LENGTH_LONG);

                    // заменяем запись мероприятия обновлённой версией из ответа
                    PrmHistory record = new PrmHistory(response.data.optString("data"));
                    // Replaces rather than adds, so the list keeps one entry per note.
                    getEventInfo().replacePrmHistory(record);

                    // Navigation is deferred to dismissal so the user sees the confirmation before
                    // the screen closes.
                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            goBack();
                        }
                    });
                    d.show();
                }
            };

            // Only reports the error; the form and its text stay in place so the user can retry.
            ApiResponseRunnable failHook = new ApiResponseRunnable() {
                @Override
                public void run() {
                    ViewUtils.createToastDialog(getActivity(), "Ошибка при отправке записи", Toast.LENGTH_LONG).show();
                }
            };

            String notes = ((TextView)getView().findViewById(R.id.note_body)).getText().toString();
            // Uses mNoteId as the target, so an edit never creates a new entry under report_id.
            getApiService().postPrmHistoryUpdate(mNoteId, mDate, notes, okHook, failHook);

        }

        /**
         * The cast requires the host activity to be a SlidingMenuActivity.
         */
        void goBack()
        {
            ((SlidingMenuActivity) getActivity()).onBackPressed();
        }

        @Override
    	public String getHeaderTitle(Activity activity) {
    		// Caller may override the title through the "header" argument; otherwise the fixed
    		// default is used.
    		return getArguments().getString(HEADER, "Прохождение ПРМ");
    	}

        /**
         * Wraps the layout's existing hint in <i> tags and renders it through Html.fromHtml, with
         * a mid-gray hint color of 105, 105, 105.
         */
        void setItalicHint(View out, int id)
        {
            EditText edit = (EditText)out.findViewById(id);
            edit.setHintTextColor(Color.rgb(105, 105, 105));
            edit.setHint(Html.fromHtml("<i>" + edit.getHint() + "</i>"));
        }

        void selectDate()
        {
            // The picker opens on the currently selected day rather than today.
            Calendar c = Calendar.getInstance();
            c.setTime(mDate);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener(){
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Builds a new date from the picked day with the time zeroed, so the
                            // saved value is local midnight. For example, picking monthOfYear 2
                            // and dayOfMonth 5 gives 5 March at 00:00:00.000, because
                            // Calendar.MONTH is zero-based like the picker.
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            mDate = cal.getTime();
                            // Uses getView() because the dialog fires after onCreateView has
                            // returned.
                            showSelectedDate(getView());
                        }
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }

        /**
         * Takes the root view as a parameter so onCreateView can call it before getView() is
         * available.
         */
        void showSelectedDate(View out)
        {
            ((TextView)out.findViewById(R.id.note_date)).setText(Utils.formatDateHumanEn(mDate));
        }
}
