/*
 * Shows one day of the conference programme for one tab, either the full list or the favourites,
 * chosen by the program_type ordinal in the fragment's arguments. Days are changed through
 * applyFilter, which gets a date relative to the adapter's current one, shows it in the header and
 * filters the list by it. Between onResume and onStop the fragment is the schedule update notifier
 * of programsCurrent, so data changes reapply the same day filter. The category dialog feeds the
 * adapter's category filter.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.CategoryInfo;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

public class ProgramFragment extends Fragment implements ViewableLists.ScheduleUpdateNotifier{

    private View mParentView;

    private ProgramListAdapter mAdapter;

    private TextView mTextViewDate;

    private boolean mIsFavourite;

    final private String DATE = "date";

    @Override
    public void onResume() {
        super.onResume();
        ConferenceInfo info = EventApplication.getInstance().getEventInfo();
        info.programsCurrent.setScheduleUpdateNotifier(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.fragment_program, null);
        mTextViewDate = (TextView) mParentView.findViewById(R.id.textViewDate);

        // program_type is the TABS ordinal that ProgramTabFragment.addTab stores, and a value
        // outside the enum makes values()[type] throw.
        int type = getArguments().getInt("program_type");
        ProgramTabFragment.TABS program = ProgramTabFragment.TABS.values()[type];
        mIsFavourite = (program == ProgramTabFragment.TABS.programs_my);

        mAdapter = new ProgramListAdapter(this, program);
        // The opening day goes through the same path as the arrow buttons, with direction NEAREST.
        applyFilter(ProgramListAdapter.Direction.NEAREST);

        ListView listView = (ListView) mParentView.findViewById(R.id.listViewProgram);
        listView.setAdapter(mAdapter);

        initPrevAndNextButtons();

        return mParentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the shown day in ProgramListAdapter's static date, which all its instances share.
        ProgramListAdapter.date = mAdapter.getCurrentDate();
    }
    @Override
    public void onStop() {
        super.onStop();
        ConferenceInfo info = EventApplication.getInstance().getEventInfo();
        if (info != null) {
            // info is null-checked here, unlike in onResume.
            info.programsCurrent.setScheduleUpdateNotifier(null);
        }
    }
    private void applyFilter(ProgramListAdapter.Direction direction) {
        Date date = mAdapter.getNearestDate(mAdapter.getCurrentDate(), direction);
        mAdapter.setCurrentDate(date);

        // The same date is formatted two ways: formatDate gives the filter key and
        // formatDateHumanEn gives the header text.
        String dateFormatted = Utils.formatDate(date);

        mTextViewDate.setText(Utils.formatDateHumanEn(date));

        // Reset list
        mAdapter.notifyDataSetInvalidated();

        // Android's Filter runs asynchronously, so the filtered rows are published after this
        // method returns.
        mAdapter.getFilter().filter(dateFormatted);
        mAdapter.notifyDataSetChanged();
    }

    private void initPrevAndNextButtons() {
        ImageView imageButtonLeft = (ImageView) mParentView.findViewById(R.id.imageButtonLeft);
        ImageView imageButtonRight = (ImageView) mParentView.findViewById(R.id.imageButtonRight);
        imageButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(ProgramListAdapter.Direction.NEAREST_PREVIOUS);
            }
        });
        imageButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(ProgramListAdapter.Direction.NEAREST_NEXT);
            }
        });
    }

    @Override
    public void onDataUpdated() {
        // The notifier may be called off the UI thread, so adapter and filter changes are posted
        // to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.onDataUpdated();
                mAdapter.notifyDataSetChanged();
                // Refilters with the current day so that new data obeys the same day selection.
                mAdapter.getFilter().filter(Utils.formatDate(mAdapter.getCurrentDate()));
            }
        });
    }

    void showCategoriesFilter() {
        View sc = getActivity().getLayoutInflater().inflate(R.layout.category_choice_dialog, null, false);
        sc.findViewById(R.id.notification_title).setVisibility(View.GONE);
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        // The pseudo-category with id 0 heads the list as the "select all" row, which
        // SelectorListAdapter treats as position 0.
        CategoryInfo zero = new CategoryInfo();
        zero.id = 0;
        zero.name = "Выбрать все";
        ArrayList<CategoryInfo> items = new ArrayList<CategoryInfo>();
        items.add(zero);
        items.addAll(EventApplication.getInstance().getEventInfo().categories);
        ab.setView(sc);
        ab.setCancelable(true);
        final Dialog d = ab.create();
        final SelectorListAdapter subAdapter = new SelectorListAdapter(getActivity(), items);
        // Pre-checks the ids held in the adapter's static categoriesFilter, so the dialog opens
        // showing the active selection.
        if (ProgramListAdapter.categoriesFilter != null) {
            for (int id : ProgramListAdapter.categoriesFilter)
                subAdapter.selectedItems.add(id);
        }
        final ListView lv = (ListView) sc.findViewById(R.id.selector_wrapper);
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
                // Hands over the dialog's id set and reruns onDataUpdated to refilter, whereas the
                // close button dismisses without applying anything.
                mAdapter.setCategoriesFilter(subAdapter.selectedItems);
                onDataUpdated();
            }
        });
        d.show();
    }
    
}
