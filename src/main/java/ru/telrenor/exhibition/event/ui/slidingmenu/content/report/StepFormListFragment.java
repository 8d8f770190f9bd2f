/*
 * Shows saved step-form answers and opens a StepFormFragment or StepFormDownloadFragment on top of
 * the SlidingMenuActivity content when the user taps a row, the new-form button or the header
 * icon. onCreateView resolves the report from the "report_id" argument into mReport. All three tap
 * handlers read mReport, so they depend on onCreateView having run first.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.StepFormAnswer;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

public class StepFormListFragment extends BaseFragmentWithHeader {

	private static int mItemName = R.string.lo_report;

	private static final String NOTES_FILE_NAME = "notes";

	private ReportInfo mReport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_history, null);

		// The caller must put "report_id" in the arguments; a missing key makes getInt return 0.
		int report_id = getArguments().getInt("report_id");
		mReport = getEventInfo().findReportById(report_id);

		ViewGroup list = (ViewGroup)view.findViewById(R.id.history_list);
		// Clears any children the inflated layout already holds, so only the rows built below
		// appear.
		list.removeAllViews();

		// One row is built for each answer in the user info's form_answers, in list order.
		for (StepFormAnswer record : getUserInfo().form_answers) {

			View item = inflater.inflate(R.layout.form_history_record, null);

			((TextView)item.findViewById(R.id.date))
			.setText(Utils.formatDateHumanEn(record.getDateValue("DATE", record.created_at)));
			((TextView)item.findViewById(R.id.title))
			.setText(record.getTextValue("TITLE", "Без названия"));

			// The tap handler reads the answer back from this tag rather than capturing the loop
			// variable.
			item.setTag(record);
			list.addView(item);
			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					editForm((StepFormAnswer)v.getTag());
				}
			});
		}

		view.findViewById(R.id.new_form).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment fragment = new StepFormFragment();
				SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
				Bundle args = new Bundle();
				// Unlike editForm, this passes only the report id, with no "answer_id".
				args.putInt("report_id", mReport.id);

				fragment.setArguments(args);
				slidingMenuActivity.putContentOnTop(fragment);
			}
		});

		return view;
	}

	/**
	 * Opens the step form for an existing answer by passing both the report id and the answer id.
	 */
	void editForm(StepFormAnswer answer) {
		Fragment fragment = new StepFormFragment();
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		Bundle args = new Bundle();
		args.putInt("report_id", mReport.id);
		args.putInt("answer_id", answer.id);

		fragment.setArguments(args);
		slidingMenuActivity.putContentOnTop(fragment);
	}

	@Override
	public View getTopRightView(Activity activity) {
		View out = activity.getLayoutInflater().inflate(R.layout.form_download_icon, null);

		out.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment fragment = new StepFormDownloadFragment();
				SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
				Bundle args = new Bundle();
				args.putInt("report_id", mReport.id);
				fragment.setArguments(args);
				slidingMenuActivity.putContentOnTop(fragment);
			}
		});

		return out;
	}

}
