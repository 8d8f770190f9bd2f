/*
 * Shows, edits, stores and shares the user's own note for one report, found through the
 * "report_id" argument. The note is kept in the local database through DbHelper and looked up by
 * report id. The screen switches between a blank state, the note view and an editor.
 * createOrEditNote opens the editor filled from the stored note. The cancel and save buttons close
 * it through showForm, and showNote redraws the view from the database. The send button shares the
 * stored title and body through a chooser intent.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FragmentReportNotes extends BaseFragmentWithHeader {

	private static final String NOTES_FILE_NAME = "notes";
	private static int mItemName = R.string.report;
	private ReportInfo mReport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_report_notes, null);
		
		// The edit button and the add button open the same editor. saveNote then decides on save
		// whether to create the note or update it.
		view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				createOrEditNote();
			}
		});
		
		view.findViewById(R.id.buttonAddNote).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				createOrEditNote();
			}
		});

		view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				// Reads the stored note at tap time, so unsaved editor text is not shared.
				sendNotes( getReportNotes(mReport.id), getReportNotesTitle(mReport.id));
			}
		});

		// The report must be loaded before showNote runs, because showNote reads mReport.id. The
		// click handlers above read mReport only later, when tapped.
		int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		showNote(view);
		
        view.findViewById(R.id.note_button_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				showForm(false,false);
			}
		});
		view.findViewById(R.id.note_button_save).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				showForm(false,true);
			}
		});
		
		return view;
	}

	/**
	 * Returns the stored body, or an empty string when no note exists or the lookup throws.
	 * showForm uses an empty result to decide which button to show.
	 */
	private String getReportNotes(int id) {
		String s = "";
		try {
			ReportNote note = DbHelper.getNoteByReportId( getActivity(), id);
			s = note==null ? "" : note.body;
		} catch ( Exception ex ) {
		}
		
		return s;
	}

	/**
	 * Falls back to the report's own title when no note exists or the lookup throws.
	 */
	private String getReportNotesTitle(int id) {
		try {
			ReportNote note = DbHelper.getNoteByReportId( getActivity(), id);
			return note==null ? mReport.title : note.title;
		} catch ( Exception ex ) {
		}
		
		return mReport.title;
	}

	void sendNotes( String notes, String title ) {
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The stored body is the plain text typed in the editor, and it is shared as it is.
		sendIntent.putExtra(Intent.EXTRA_TEXT, notes);
		sendIntent.setType("message/rfc822");
		
        startActivity(Intent.createChooser(sendIntent, getString(R.string.news_share)));
	}

	/**
	 * Posts the note text to the server for the current report. The two hooks show a success or
	 * failure toast, and any exception raised while showing it is logged instead of thrown.
	 */
	private void sendNotesApi(String notes) {
		ApiService apiService = EventApplication.getInstance().getApiService();

		Runnable successHook = new Runnable() {
			@Override
			public void run() {
				try {
					ViewUtils.createToastDialog(
						FragmentReportNotes.this.getActivity(), 
						FragmentReportNotes.this.getString(R.string.notes_sent_successfully), 
						Toast.LENGTH_LONG).show();
				} catch ( Exception ex ) {
					Log.d( "SBE/Error", ex.getMessage(), ex );
				}
			}
		};
		
		Runnable failureHook = new Runnable() {
			@Override
			public void run() {
				try {
					ViewUtils.createToastDialog(
						FragmentReportNotes.this.getActivity(), 
						FragmentReportNotes.this.getString(R.string.failed_send_notes), 
						Toast.LENGTH_LONG).show();
				} catch ( Exception ex ) {
					Log.d( "SBE/Error", ex.getMessage(), ex );
				}
			}
		};
		
		apiService.sendNotes( mReport.id, notes, successHook, failureHook);
	}
	
	void createOrEditNote() {
		showForm(true, false);
	}
	
	/**
	 * When doShow is true, the editor opens filled from the database. When doShow is false, the
	 * editor closes; the editor text is written first only if doSave is true, so cancel discards
	 * edits. The buttons and note view are then set from what is stored.
	 */
	void showForm(boolean doShow, boolean doSave) {
		if (doShow) {
			getView().findViewById(R.id.notes_blank_slate).setVisibility( View.GONE );
			getView().findViewById(R.id.note_wrapper).setVisibility( View.GONE );
			getView().findViewById(R.id.note_editor_wrapper).setVisibility( View.VISIBLE );
			getView().findViewById(R.id.buttonAddNote).setVisibility( View.GONE );
			((EditText) getView().findViewById(R.id.note_title_editor)).setText(getReportNotesTitle(mReport.id));
			((EditText) getView().findViewById(R.id.note_body)).setText(getReportNotes(mReport.id));
			getView().findViewById(R.id.editor_actions_wrapper).setVisibility( View.GONE );
		} else {
			getView().findViewById(R.id.note_wrapper).setVisibility( View.VISIBLE );
			getView().findViewById(R.id.note_editor_wrapper).setVisibility( View.GONE );
			
			if (doSave)
				saveNote(
						((EditText) getView().findViewById(R.id.note_title_editor)).getText().toString(),
						((EditText) getView().findViewById(R.id.note_body)).getText().toString());
			
			// An empty stored body offers the add button; otherwise the edit actions are shown.
			if (TextUtils.isEmpty(getReportNotes(mReport.id)))
				getView().findViewById(R.id.buttonAddNote).setVisibility( View.VISIBLE );
			else
				getView().findViewById(R.id.editor_actions_wrapper).setVisibility( View.VISIBLE );
			
			// showNote deletes a note whose stored body is empty, so saving an empty body removes
			// the note.
			showNote(getView());
		}
	}
	
	void saveNote( String title, String body ) {
		try {
			// An empty title is replaced by the report title before storing.
			if (TextUtils.isEmpty(title))
				title = mReport.title;
			
			// If a note already exists for this report it is updated in place; otherwise a new one
			// is created. Exceptions are swallowed, so a failed write is not reported and showForm
			// then shows whatever is stored.
			ReportNote note = DbHelper.getNoteByReportId( getActivity(), mReport.id );
			if (note == null)
				DbHelper.createOwnNote(getActivity(), title, body, mReport.id);
			else 
				DbHelper.updateOwnNote(getActivity(), note.id, title, body);
			
		} catch (Exception ex) {
		}
	}
	
	void showNote( View v ) {
		try {
			ReportNote note = DbHelper.getNoteByReportId( getActivity(), mReport.id );
			if (note == null) {
				v.findViewById(R.id.note_wrapper).setVisibility( View.GONE );
				v.findViewById(R.id.buttonAddNote).setVisibility( View.VISIBLE );
				v.findViewById(R.id.notes_blank_slate).setVisibility( View.VISIBLE );
				v.findViewById(R.id.editor_actions_wrapper).setVisibility( View.GONE );
			} else if (TextUtils.isEmpty(note.body)) {
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add(note.id);
				
				DbHelper.deleteNotes(getActivity(), ids);
				v.findViewById(R.id.note_wrapper).setVisibility( View.GONE );
				v.findViewById(R.id.buttonAddNote).setVisibility( View.VISIBLE );
				v.findViewById(R.id.notes_blank_slate).setVisibility( View.VISIBLE );
				v.findViewById(R.id.editor_actions_wrapper).setVisibility( View.GONE );
			} else {
				v.findViewById(R.id.notes_blank_slate).setVisibility( View.GONE );
				v.findViewById(R.id.note_wrapper).setVisibility( View.VISIBLE );
				v.findViewById(R.id.buttonAddNote).setVisibility( View.GONE );
				v.findViewById(R.id.notes_blank_slate).setVisibility( View.GONE );
				v.findViewById(R.id.editor_actions_wrapper).setVisibility( View.VISIBLE );
				((TextView) v.findViewById(R.id.note_title)).setText(note.title);
				((TextView) v.findViewById(R.id.text)).setText(note.body);
				((TextView) v.findViewById(R.id.note_date)).setText(Utils.formatEventDateTime(Utils.parseDateTimeMinute(note.date)));
			}
		} catch ( Exception ex ) {
			// This also catches a failure from parsing the stored date, which is expected at
			// minute precision. The views set before the failure stay as they are.
			Log.e("SBE/ReportNotes", ex.getMessage(), ex );
		}
	}

}
