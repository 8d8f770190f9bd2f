/*
 * Shows the event's presentation materials as a checkable list, lets the user email the checked
 * ones, download and open a single file, and narrow the list by category. onCreateView collects
 * activated presentations from every non-personal program, links each one to its report and
 * speaker, sorts them by report date and hands the list to MaterialsListAdapter. The adapter
 * writes checked presentation ids into checkedIds, which the send button reads, and a tap on a
 * file icon comes back through downloadFile, whose DownloadTask opens the result in a PDF or image
 * fragment or in an external app. The category dialog writes its selection into the adapter's
 * static filter and then reruns the adapter's filter.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.CategoryInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.model.ProgramInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.DownloadFileFromURL;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.SelectorListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class MaterialsFragment extends BaseItemFragment {
    private static int mItemName = R.string.materials;
    private static int mItemIcon = R.drawable.ic_menu_materials;
    private static int mItemIconSmall = R.drawable.ic_menu_materials_small;
    /**
     * Built fresh on each onCreateView, and the adapter keeps this same object as its unfiltered
     * source. The send button scans this full list, so checked items hidden by the category filter
     * are still sent.
     */
    List<PresentationInfo> presentations;

    static final boolean UPDATE_VIA_MARKET = false;

	/**
	 * Reads the materials flag of the event's content visibility settings; true means the section
	 * may be shown.
	 */
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getMaterials();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View out = inflater.inflate(R.layout.slidingmenu_materials, null);

        presentations = new ArrayList<PresentationInfo>();
        for (ProgramInfo program: getEventInfo().programs) {
            // Personal programs are skipped entirely, and in the remaining programs only activated
            // presentations are kept.
            if (program.is_personal) continue;
            for(ReportInfo report: program.schedule) {
                for(PresentationInfo item: report.presentation){
                    if (!item.activated) continue;
                    // Each kept presentation gets a back-reference to its report, set on the
                    // shared model object, which the sort, the send button and the list rows rely
                    // on. Its speaker is set to the first speaker of that report whose id matches
                    // speaker_id, and it is left unchanged when none matches.
                    item.report = report;
                    for (ContactInfo speaker: report.speaker_info){
                        if (speaker.id == item.speaker_id){
                            item.speaker = speaker;
                            break;
                        }
                    }
                    presentations.add(item);
                }
            }
        }
        // Sorts ascending by report date, so presentations of earlier reports come first.
        // Collections.sort is stable, so presentations with equal report dates keep the order in
        // which they were collected.
        Collections.sort(presentations, new Comparator<PresentationInfo>() {
            @Override
            public int compare(PresentationInfo lhs, PresentationInfo rhs) {
                return lhs.report.date.compareTo(rhs.report.date);
            }
        });
        ListView list = (ListView) out.findViewById(R.id.presentations_list);
        // Kept in a field because the category dialog later applies its filter through this
        // adapter.
        mListAdapter = new MaterialsListAdapter(this, presentations);
        list.setAdapter(mListAdapter);

        out.findViewById(R.id.send_materials).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two lists are parallel: index i holds a checked presentation and its report.
                // A report therefore appears once per checked presentation, so two checked files
                // of report 7 give report_ids [7, 7].
                ArrayList<Integer> report_ids = new ArrayList<Integer>();
                ArrayList<Integer> presentation_ids = new ArrayList<Integer>();
                for (PresentationInfo item: presentations){
                    if (checkedIds.contains(item.id)) {
                        report_ids.add(item.report.id);
                        presentation_ids.add(item.id);
                    }
                }

                // The request is sent only when the profile email passes the check. The success
                // toast follows the call directly, with no check of its outcome.
                if (getUserInfo().me.emailIsValid()) {
                    getApiService().
                            postEmailReports(report_ids, presentation_ids);
                    ViewUtils.createToastDialog(getActivity(),
                            getString(R.string.report_materials_sent),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Otherwise nothing is sent, and a Russian message asks the user to enter a
                    // valid email in the profile.
                    ViewUtils.createToastDialog(getActivity(), "Укажите корректный email в профиле", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The handler goes on a view in the hosting activity's layout, not in this fragment's
        // view. The activity must therefore already contain top_right_custom_container when
        // onCreateView runs.
        View v = getActivity().findViewById(R.id.top_right_custom_container);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoriesFilter();
            }
        });

        return out;
    }


    /**
     * Maps a file type string to its icon by exact, case-sensitive match: "pdf" gives
     * file_icon_pdf, while "PDF", null or an unlisted type fall through to file_icon_unknown. Each
     * test is written as literal.equals(type), so a null type does not throw.
     */
    public static int getIconByType(String type) {
        int icon = R.drawable.file_icon_unknown;

        if ("unknown".equals(type)) {
            icon = R.drawable.file_icon_unknown;
        } else if ("ppt".equals(type)) {
            icon = R.drawable.file_icon_ppt;
        } else if ("torrent".equals(type)) {
            icon = R.drawable.file_icon_torrent;
        } else if ("fon".equals(type)) {
            icon = R.drawable.file_icon_fon;
        } else if ("xlsx".equals(type)) {
            icon = R.drawable.file_icon_xlsx;
        } else if ("mp3".equals(type)) {
            icon = R.drawable.file_icon_mp3;
        } else if ("ini".equals(type)) {
            icon = R.drawable.file_icon_ini;
        } else if ("pptx".equals(type)) {
            icon = R.drawable.file_icon_pptx;
        } else if ("xls".equals(type)) {
            icon = R.drawable.file_icon_xls;
        } else if ("doc".equals(type)) {
            icon = R.drawable.file_icon_doc;
        } else if ("html".equals(type)) {
            icon = R.drawable.file_icon_html;
        } else if ("rtf".equals(type)) {
            icon = R.drawable.file_icon_rtf;
        } else if ("zip".equals(type)) {
            icon = R.drawable.file_icon_zip;
        } else if ("mov".equals(type)) {
            icon = R.drawable.file_icon_mov;
        } else if ("wmv".equals(type)) {
            icon = R.drawable.file_icon_wmv;
        } else if ("asf".equals(type)) {
            icon = R.drawable.file_icon_asf;
        } else if ("ttf".equals(type)) {
            icon = R.drawable.file_icon_ttf;
        } else if ("txt".equals(type)) {
            icon = R.drawable.file_icon_txt;
        } else if ("m4a".equals(type)) {
            icon = R.drawable.file_icon_m4a;
        } else if ("docx".equals(type)) {
            icon = R.drawable.file_icon_docx;
        } else if ("wma".equals(type)) {
            icon = R.drawable.file_icon_wma;
        } else if ("wri".equals(type)) {
            icon = R.drawable.file_icon_wri;
        } else if ("avi".equals(type)) {
            icon = R.drawable.file_icon_avi;
        } else if ("xsl".equals(type)) {
            icon = R.drawable.file_icon_xsl;
        } else if ("xml".equals(type)) {
            icon = R.drawable.file_icon_xml;
        } else if ("mp4".equals(type)) {
            icon = R.drawable.file_icon_mp4;
        } else if ("mpeg".equals(type)) {
            icon = R.drawable.file_icon_mpeg;
        } else if ("mp2".equals(type)) {
            icon = R.drawable.file_icon_mp2;
        } else if ("pdf".equals(type)) {
            icon = R.drawable.file_icon_pdf;
        } else if ("psd".equals(type)) {
            icon = R.drawable.file_icon_psd;
        } else if ("rar".equals(type)) {
            icon = R.drawable.file_icon_rar;
        } else if ("bin".equals(type)) {
            icon = R.drawable.file_icon_bin;
        } else if ("dvd".equals(type)) {
            icon = R.drawable.file_icon_dvd;
        }

        return icon;
    }

    /**
     * Ids of the presentations the user has checked. The adapter's checkbox listener writes them
     * and the send button reads them; as a set, it holds each id once.
     */
    HashSet<Integer> checkedIds = new HashSet<Integer>();
    MaterialsListAdapter mListAdapter;
    /**
     * Shared by downloadFile and DownloadTask.onPostExecute. The field is replaced on every
     * download, so onPostExecute dismisses whichever dialog was created last.
     */
    ProgressDialog mProgressDialog;

    /**
     * Starts an asynchronous download of url behind a cancelable progress dialog. The file name
     * comes from URLUtil.guessFileName and the MIME type from the name's extension. The MIME type
     * may be null for an unknown extension, and it becomes the file type the task uses when
     * opening the result.
     */
    public void downloadFile(final String url) {
        final DownloadFileFromURL downloadTask = new DownloadTask(getActivity());
        String fname = URLUtil.guessFileName(url, null, null);
        downloadTask.setFilePrefix(fname);
        String mime = URLConnection.guessContentTypeFromName(url);
        downloadTask.setFileType(mime);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Загрузка " + mime + "\n" + fname);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        downloadTask.setProgressDialog(mProgressDialog);

        // Cancelling the dialog, which is allowed because it is cancelable, cancels the task with
        // interruption of a running download allowed.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
        downloadTask.execute(url);
    }

    /**
     * Opens the downloaded file when the download finishes, choosing a viewer from the saved path
     * and from the file type set in downloadFile.
     */
    class DownloadTask extends DownloadFileFromURL {
        public DownloadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String filePath) {
            // The dialog is dismissed first, whatever the result; a null path leaves nothing to
            // open.
            mProgressDialog.dismiss();
            if (filePath != null) {
                // Tested on the lower-cased path, so both report.pdf and REPORT.PDF open in the
                // in-app viewer. A path ending in pdf takes this branch even when the MIME type is
                // null.
                if (filePath.toLowerCase().endsWith("pdf")) {
                    final Bundle args = new Bundle();
                    args.putString("file_path", filePath);
                    final Fragment newContent = new PDFFileViewFragment();
                    // The path travels in the file_path argument that PDFFileViewFragment reads.
                    // The hosting activity must be a SlidingMenuActivity for the cast below to
                    // succeed.
                    newContent.setArguments(args);
                    ((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
                } else if (fileType != null && fileType.startsWith("image/")) {
                    // Reached when the MIME type starts with image/, such as image/jpeg; the image
                    // is shown in ImageViewFragment with the same file_path argument.
                    final Bundle args = new Bundle();
                    args.putString("file_path", filePath);

                    final Fragment newContent = new ImageViewFragment();
                    newContent.setArguments(args);

                    ((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
                } else {
                    // Any other file goes to an external app chosen through ACTION_VIEW with a
                    // file Uri and the guessed type. If no app can handle it, the exception is
                    // swallowed and nothing is shown.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(new File(filePath)), fileType);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no app can open this file
                    }
                }
            }
        }
    }

    /**
     * Builds the category dialog from a pseudo-category with id 0, labelled as select-all,
     * followed by every event category. Categories already in the adapter's static
     * categoriesFilter are preselected, so the dialog reopens with the last applied choice. The
     * close button discards changes, and the jump button copies the selection into the adapter and
     * reruns its filter.
     */
    void showCategoriesFilter(){
        LayoutInflater li = getActivity().getLayoutInflater();
        View sc = li.inflate(R.layout.category_choice_dialog, null, false);
        sc.findViewById(R.id.notification_title).setVisibility(View.GONE);

        final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        CategoryInfo zero = new CategoryInfo();
        // Id 0 is reserved here: the adapter's filter treats any selection containing 0 as showing
        // every presentation.
        zero.id = 0;
        zero.name = "Выбрать все";

        ArrayList<CategoryInfo> items = new ArrayList<CategoryInfo>();
        items.add(zero);
        items.addAll(EventApplication.getInstance().getEventInfo().categories);
        ab.setView(sc);

        ab.setCancelable(true);
        final Dialog d = ab.create();
        final SelectorListAdapter subAdapter = new SelectorListAdapter(getActivity(), items);

        if (MaterialsListAdapter.categoriesFilter != null) {
            for (int s: MaterialsListAdapter.categoriesFilter){
                subAdapter.selectedItems.add(s);
            }
        }

        ListView lv = (ListView) sc.findViewById(R.id.selector_wrapper);
        lv.setAdapter(subAdapter);

        sc.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        sc.findViewById(R.id.jump_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                mListAdapter.setCategoriesFilter(subAdapter.selectedItems);
                // The adapter's filter ignores the constraint string; only categoriesFilter
                // decides what passes.
                mListAdapter.getFilter().filter("");
            }
        });
        d.show();
    }

    @Override
    public View getTopRightView(Activity activity) {
        return activity.getLayoutInflater().inflate(R.layout.user_list_filter, null);
    }
}
