/*
 * Lists the presentation files of one report, each with a checkbox and a file icon. The checked
 * files can be e-mailed through the API, and a file is downloaded when its icon is tapped.
 * onCreateView looks the report up by the "report_id" argument. If a presentation is available,
 * each entry becomes a row through MaterialAdapter; otherwise the "no materials" text shows and
 * the send button is hidden. Checkbox changes add or remove presentation ids in mChecked, which
 * sendCheckedMaterials reads. A download runs as a DownloadTask that shares the mProgressDialog
 * field with the fragment.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.DownloadFileFromURL;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.MaterialsFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FragmentReportMaterials extends BaseFragmentWithHeader implements View.OnClickListener {

	ProgressDialog mProgressDialog;
	private static int mItemName = R.string.report;
	private ReportInfo mReport;
	/**
	 * Ids of the presentations whose boxes are ticked. Because this is a set, ticking the same
	 * item twice keeps only one entry.
	 */
	private Set<Integer> mChecked = new HashSet<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report_materials, null);
		final TextView textViewNoMaterials = (TextView) view
				.findViewById(R.id.textViewNoMeterials);
		final View materialsHintView = view.findViewById(R.id.materials_hint);
		final Button send = (Button) view.findViewById(R.id.send);
		int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		
		// The send listener and the rows are set up only in this branch. Otherwise the list stays
		// empty.
		if (getEventInfo().isPresentationAvailable(report_id)) {
			view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCheckedMaterials();
				}
			});

			final ViewGroup listViewMaterials = (ViewGroup) view.findViewById(R.id.listViewMaterials);
			final MaterialAdapter adapter = new MaterialAdapter(mReport.presentation);
			// The adapter is used only to build rows, which are added straight to a plain
			// ViewGroup. The null convertView makes each call inflate a new row, so each
			// presentation gets its own view.
			for (int i = 0; i < mReport.presentation.size(); i++) {
				View v = adapter.getView(i, null, null);
				listViewMaterials.addView(v);
			}
			textViewNoMaterials.setVisibility(View.GONE);
			send.setVisibility(View.VISIBLE);
		}
		else {
			textViewNoMaterials.setVisibility(View.VISIBLE);
			materialsHintView.setVisibility(View.GONE);
			send.setVisibility(View.GONE);
		}
		// This runs after both branches, so the hint is hidden in either case.
		materialsHintView.setVisibility(View.GONE);
		
		return view;
	}

	/**
	 * Copies the id set into a list for the API call. A request is sent only when at least one
	 * item is checked; with none checked, nothing is posted and no toast appears. The request
	 * names the one report from the arguments.
	 */
	private void sendCheckedMaterials() {
		ArrayList<Integer> ids = new ArrayList<>();
		for (Integer m : mChecked)
			ids.add(m);
		ArrayList<Integer> reportIds = new ArrayList<>();
		reportIds.add(getArguments().getInt("report_id"));
		if (ids.size() > 0) {
			getApiService().postEmailReports(reportIds, ids);
			ViewUtils.createToastDialog(getActivity(), getString(R.string.report_materials_sent),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Casts the clicked view to a CheckBox and treats its tag as an Integer presentation id.
		CheckBox view = (CheckBox) v;
		if (view.isChecked())
			mChecked.add((Integer) view.getTag());
		else
			mChecked.remove((Integer) view.getTag());
	}
	
	/**
	 * Guesses the file name and MIME type from the URL alone. The type is passed to the task for
	 * the viewer intent, and both appear in the dialog text.
	 */
	private void downloadFile(String url) {
		final DownloadFileFromURL downloadTask = new DownloadTask(getActivity());
		String fname = URLUtil.guessFileName(url, null, null);
		downloadTask.setFilePrefix(fname);
		String mime = URLConnection.guessContentTypeFromName(url);
		downloadTask.setFileType(mime);
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Загрузка " + mime + "\n" + fname);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling the dialog triggers the listener below, which cancels the task with true, so
		// a running download may be interrupted.
		mProgressDialog.setCancelable(true);
		downloadTask.setProgressDialog(mProgressDialog);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadTask.cancel(true);
			}
		});
		downloadTask.execute(url);
	}

	/**
	 * Being an inner class, it reaches the fragment's mProgressDialog field directly. fileType and
	 * mContext come from DownloadFileFromURL.
	 */
	class DownloadTask extends DownloadFileFromURL {

		public DownloadTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(String filePath) {
			// The dialog is dismissed whether or not the download produced a file. A null path
			// means no file, and no viewer is started. The viewer is started from the task's own
			// context, which stays usable after the fragment has left its activity.
			mProgressDialog.dismiss();
			if (filePath != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(filePath)), fileType);
				// Android requires this flag when an activity is started from a context that is
				// not itself an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mContext.startActivity(i);
				} catch (ActivityNotFoundException e) {
					// no installed app can view this type
				}
			}
		}
	}

	private class MaterialAdapter extends ArrayAdapter<PresentationInfo> {
		public MaterialAdapter(List<PresentationInfo> presentationInfos) {
			super(getActivity(), R.layout.list_item_presentation,
					presentationInfos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			// Reuses a supplied row view if one is given. This fragment always passes null, so a
			// new row is inflated each time.
			if (convertView != null)
				itemView = convertView;
			else {
				itemView = View.inflate(getContext(), R.layout.list_item_presentation, null);
			}
			final PresentationInfo presentation = getItem(position);
			// The speaker and presentation-title views are hidden, and only the title is written,
			// into report_title.
			itemView.findViewById(R.id.presentation_speaker).setVisibility(View.GONE);
			((TextView) itemView.findViewById(R.id.report_title)).setText(presentation.title);
			itemView.findViewById(R.id.presentation_title).setVisibility(View.GONE);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row toggles its checkbox, which fires the change listener below.
					// Row taps and box taps therefore update mChecked the same way.
					CheckBox cb = (CheckBox) v.findViewById(R.id.note_checkbox);
					cb.toggle();
				}
			});
			final CheckBox cb = (CheckBox) itemView.findViewById(R.id.note_checkbox);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton view,
						boolean isChecked) {
					// The set is keyed by presentation id, not by row position.
					if (isChecked)
						mChecked.add(presentation.id);
					else
						mChecked.remove(presentation.id);
				}
			});
			ImageView fileIcon = (ImageView) itemView.findViewById(R.id.file_icon);
			fileIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadFile(presentation.url);
				}
			});
			// MaterialsFragment maps the presentation type to the icon shown.
			fileIcon.setImageResource(MaterialsFragment
					.getIconByType(presentation.type));
			return itemView;
		}
	}



}
