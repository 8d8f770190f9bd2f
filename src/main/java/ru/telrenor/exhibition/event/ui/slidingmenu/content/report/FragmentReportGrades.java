/*
 * Lets the user rate a report once with a SeekBar and shows the given rating afterwards. initUI
 * checks voting permission in the conference options and finds the report by "report_id"; without
 * permission only the unavailable message shows. A negative my_mark means not yet rated: the
 * slider then updates a "value / max - «title»" hint and the evaluate button sends the value.
 * Otherwise the stored mark appears in a locked slider. evaluate disables the controls during the
 * request, then either records the mark on the in-memory report or re-enables the controls on
 * failure.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.OptionsInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FragmentReportGrades extends BaseFragmentWithHeader
{
	private static int mItemName = R.string.report;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_report_grades, null);
		return initUI(view);
	}

	private View initUI(View view)
	{
		final LinearLayout linearLayoutContainer = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
		final TextView textViewRatingUnavailable = (TextView) view.findViewById(R.id.textViewRatingUnavailable);

		int report_id = getArguments().getInt("report_id");
		final OptionsInfo options = EventApplication.getInstance().getEventInfo().options;
		boolean isVoteAllowed = options.isVoteAllowedForReport(report_id);
		final ReportInfo report = EventApplication.getInstance().getEventInfo().findReportById(report_id);

		if (isVoteAllowed)
		{
			final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
			TextView hint = (TextView) view.findViewById(R.id.hint);


            // The hint gets its text before any listener is attached, so it is never empty while
            // the slider is untouched.
            String hintString = String.format("0 / %d - «%s»", seekBar.getMax(), getString( R.string.rank_very_bad ));
			hint.setText(hintString);

			if (report.my_mark < 0) {
				view.findViewById(R.id.evaluate).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						evaluate(report, options, linearLayoutContainer, textViewRatingUnavailable);
					}
				});
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Progress indexes pointTitles, so the slider maximum must not exceed 5;
						// progress 4 gives "4 / max - «good»".
						final String text = String.format("%d / %d - «%s»", progress, seekBar.getMax(),
								getString(pointTitles[progress]));
						TextView hint = (TextView) getView().findViewById(R.id.hint);
						hint.setText(text);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

			}
			else {
				// The stored mark indexes pointTitles the same way, for example 5 gives the
				// very-good title.
				String text = String.format("%d / %d - «%s»", report.my_mark, seekBar.getMax(),
						getString(pointTitles[report.my_mark]));
				hint.setText(text);
				view.findViewById(R.id.evaluate).setVisibility(View.GONE);
				seekBar.setProgress(report.my_mark);
				seekBar.setEnabled(false);
				((TextView)view.findViewById(R.id.evaluate_note)).setText("Ваша оценка");
			}
			textViewRatingUnavailable.setVisibility(View.GONE);
			linearLayoutContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewRatingUnavailable.setVisibility(View.VISIBLE);
			linearLayoutContainer.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Titles by point: 0 to 2 share the very-bad title, 3 is bad, 4 good and 5 very good.
	 */
	private static final int[] pointTitles = { R.string.rank_very_bad, R.string.rank_very_bad, R.string.rank_very_bad,
			R.string.rank_bad, R.string.rank_good, R.string.rank_very_good };

	private void evaluate(final ReportInfo report, final OptionsInfo options, LinearLayout linearLayoutContainer, TextView textViewRatingUnavailable)
	{
		final int value = ((SeekBar) getView().findViewById(R.id.seekBar)).getProgress();
		ApiService apiService = EventApplication.getInstance().getApiService();
		// A value of 0 is never sent, and pressing evaluate at zero gives no feedback.
		if (value > 0)
		{
			if(NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
				ViewUtils.createToastDialog(getActivity(), R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
			} else {
				((SeekBar) getView().findViewById(R.id.seekBar)).setEnabled(false);
				// The button is disabled together with the slider so a second tap cannot send a
				// duplicate rating while the request runs.
				getView().findViewById(R.id.evaluate).setEnabled(false);
				Runnable successHook = new Runnable() {
					@Override
					public void run() {
						// The guard covers a response arriving after the view is gone, when
						// getView returns null.
						try {
							// Setting my_mark on the shared report makes initUI show the locked,
							// read-only state the next time this screen opens.
							report.my_mark = value;
							getView().findViewById(R.id.evaluate).setVisibility(View.GONE);
							((SeekBar)getView().findViewById(R.id.seekBar)).setEnabled(false);
							((TextView) getView().findViewById(R.id.evaluate_note)).setText("Ваша оценка");


							ViewUtils.createToastDialog(getActivity(), getString(R.string.rating_sent_successfully), Toast.LENGTH_LONG).show();
						}catch (Exception ex) {
							Log.d("SBE/Error", ex.getMessage(), ex);
						}
					}
				};

				Runnable failureHook = new Runnable() {
					@Override
					public void run() {
						try {
							((SeekBar) getView().findViewById(R.id.seekBar)).setEnabled(true);
							// Re-enabling the controls lets the user retry after a failed send.
							getView().findViewById(R.id.evaluate).setEnabled(true);
							ViewUtils.createToastDialog(getActivity(), getString(R.string.failed_send_rating), Toast.LENGTH_LONG).show();
						} catch (Exception ex) {
							Log.d("SBE/Error", ex.getMessage(), ex);
						}
					}
				};
				// The report id and chosen value are sent, and the service runs successHook or
				// failureHook depending on the outcome.
				apiService.evaluateExpertWork(report.id, value, successHook, failureHook);
			}
		}
	}
}
