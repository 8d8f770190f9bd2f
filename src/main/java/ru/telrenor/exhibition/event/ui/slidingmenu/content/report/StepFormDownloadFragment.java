/*
 * Lets the user pick saved step-form answers and export them as PDF or XLSX, either as a file link
 * to open or sent by email. onCreateView adds one row with a checkbox per answer in the user info,
 * and keeps the checkboxes in cbList with each answer as its tag. The two buttons call doDownload
 * with mode "download" or "email". doDownload gathers the checked ids and posts them to
 * exportForms, behind a progress dialog created once in onCreateView.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.StepFormAnswer;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class StepFormDownloadFragment extends BaseFragmentWithHeader {

    private static int mItemName = R.string.lo_report;
    private static final String NOTES_FILE_NAME = "notes";
    ProgressDialog mProgressDialog;
    private ReportInfo mReport;
    private RadioButton pdfRb;
    private RadioButton excelRb;
    /**
     * The checkboxes are kept in row order, and each one's tag is its StepFormAnswer, which
     * doDownload reads back.
     */
    private ArrayList<CheckBox> cbList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_form_download, null);

        int report_id = getArguments().getInt("report_id");
        mReport = getEventInfo().findReportById(report_id);
        ViewGroup list = (ViewGroup) view.findViewById(R.id.history_list);
        // Clears any existing rows before adding one per answer.
        list.removeAllViews();

        cbList = new ArrayList<>();

        pdfRb = (RadioButton) view.findViewById(R.id.format_pdf);
        excelRb = (RadioButton) view.findViewById(R.id.format_excel);


        for (final StepFormAnswer record : getUserInfo().form_answers) {
            // Each row's date comes from the answer's DATE field, falling back to created_at, and
            // its title from TITLE, falling back to a fixed untitled label.
            final View item = inflater.inflate(R.layout.form_history_record, null);
            final CheckBox formCb = (CheckBox) item.findViewById(R.id.form_checkbox);
            formCb.setVisibility(View.VISIBLE);
            cbList.add(formCb);
            formCb.setTag(record);

            ((TextView) item.findViewById(R.id.date)).setText(Utils.formatDateHumanEn(record.getDateValue("DATE", record.created_at)));
            ((TextView) item.findViewById(R.id.title)).setText(record.getTextValue("TITLE", "Без названия"));
            item.setTag(record);
            list.addView(item);


            // Tapping anywhere on the row toggles its checkbox.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formCb.toggle();
                }
            });
        }
        view.findViewById(R.id.download_forms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDownload("download");
            }
        });
        view.findViewById(R.id.email_forms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDownload("email");
            }
        });
        // The dialog is created once per view and reused by every request; both callbacks dismiss
        // it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Отправка запроса");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        return view;
    }

    /**
     * Collects the ids of checked answers in row order, and chooses xlsx when the Excel radio
     * button is checked, pdf otherwise. For example, rows with ids 12, 15 and 20 with the first
     * and last checked send "12,20".
     */
    void doDownload(final String mode) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (CheckBox cb : cbList) {
            if (cb.isChecked()) {
                ids.add(((StepFormAnswer) cb.getTag()).id);
            }
        }
        String format;
        if (excelRb.isChecked()) {
            format = "xlsx";
        } else {
            format = "pdf";
        }

        // In email mode, success only shows a confirmation, since the file goes out by email and
        // no URL is read.
        ApiResponseRunnable okHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                if ("email".equals(mode)) {
                    AlertDialog alertDialog = ViewUtils.createToastDialog(getActivity(), "Выбранные отчеты отправлены на Ваш email.", Toast.LENGTH_LONG);
                    alertDialog.show();
                }
                if ("download".equals(mode)) {
                    // Ссылка на итоговый файл приходит в ответе
                    String url = response.data.optJSONObject("data").optString("url");
                    // Запускаем интент на просмотр файла
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        };

        // A failure shows the server message returned by getApiMessage.
        ApiResponseRunnable failHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                AlertDialog alertDialog = ViewUtils.createToastDialog(getActivity(), getApiMessage(), Toast.LENGTH_LONG);
                alertDialog.show();
            }
        };

        // With nothing checked, no request is sent and the user only sees a warning.
        if (ids.size() == 0) {
            AlertDialog alertDialog = ViewUtils.createToastDialog(getActivity(), "Не выбраны отчеты для загрузки!", Toast.LENGTH_LONG);
            alertDialog.show();
        } else {
            mProgressDialog.show();
            getApiService().exportForms(format, mode, TextUtils.join(",", ids), okHook, failHook);
        }
    }


    /**
     * No view is placed in the header's top-right corner.
     */
    @Override
    public View getTopRightView(Activity activity) {
        return null;
    }
}
