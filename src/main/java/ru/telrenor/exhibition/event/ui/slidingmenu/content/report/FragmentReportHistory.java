/*
 * Shows the change history of one report, chosen by the "report_id" argument, as a list of dated
 * notes. Tapping a row opens an editor for that record. onCreateView builds one row per record and
 * stores the record as the row's tag. The click handler reads the record back from the tag and
 * passes it to editNote, which packs its fields into arguments for the edit screen and places that
 * screen on top of the sliding menu content.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.telrenor.exhibition.event.model.PrmHistory;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

public class FragmentReportHistory extends BaseFragmentWithHeader {

	private static final String NOTES_FILE_NAME = "notes";
	private static int mItemName = R.string.report; 
	private ReportInfo mReport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_report_history, null);
		
		int report_id = getArguments().getInt("report_id");
		List<PrmHistory> history = getEventInfo().getPrmHistory( report_id );


		ViewGroup list = (ViewGroup)view.findViewById(R.id.history_list);
		// Clears any child views the inflated container already holds before the history rows are
		// added.
		list.removeAllViews();
		
		for ( PrmHistory record : history ) {
			View item = inflater.inflate( R.layout.prm_history_record, null );
			((TextView)item.findViewById(R.id.history_date)).setText(Utils.formatDateHumanEn(record.date));
			((TextView)item.findViewById(R.id.history_notes)).setText(record.notes);
			// The click handler below gets the record from this tag and not from the loop
			// variable.
			item.setTag(record);
			list.addView( item );
			
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editNote( (PrmHistory)v.getTag() );
				}
			});
		}
		
		return view;
	}

	void editNote( PrmHistory record ) {
		Fragment editNote = new PrmEditHistoryNoteFragment();
		
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		
		Bundle args = new Bundle();
		// The edit screen receives only these four values: report id, note id, text and date. It
		// gets no other reference to the record.
		args.putInt("report_id", record.report_id);
		args.putInt("note_id", record.id);
		args.putString("notes", record.notes);
		args.putString("date", record.date);
		editNote.setArguments(args);
		slidingMenuActivity.putContentOnTop(editNote);
	}
	
}
