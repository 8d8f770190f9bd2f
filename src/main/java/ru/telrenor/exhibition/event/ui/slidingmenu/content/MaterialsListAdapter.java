/*
 * Backs the materials list, where each row shows a presentation's date, title and description, its
 * report title when show_report is set, a checkbox and a file icon. Checkbox changes are recorded
 * in the owning MaterialsFragment's checkedIds, so checks survive row recycling and filtering. A
 * tap on the icon asks the fragment to download the file. Category filtering replaces
 * mPresentations with a filtered copy of the original list, and getItem and getCount read
 * mPresentations, so both follow the current filter.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

class MaterialsListAdapter extends ArrayAdapter<PresentationInfo> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private MaterialsFragment materialsFragment;
    private List<PresentationInfo> mPresentations;
    /**
     * The unfiltered list, the same object MaterialsFragment built. The filter reads only from it,
     * while mPresentations points either at it or at the last filtered copy.
     */
    private List<PresentationInfo> mOriginalPresentations;

    public MaterialsListAdapter(MaterialsFragment materialsFragment, List<PresentationInfo> presentationInfos) {
        super(materialsFragment.getActivity(), R.layout.list_item_presentation, presentationInfos);
        this.materialsFragment = materialsFragment;
        this.mOriginalPresentations = presentationInfos;
        this.mPresentations = presentationInfos;
    }

    /**
     * Flips the checkbox found inside the clicked view; onCheckedChanged then records the
     * resulting change.
     */
    @Override
    public void onClick(final View v) {
        CheckBox cbView = (CheckBox) v.findViewById(R.id.note_checkbox);
        if (cbView.isChecked()) {
            cbView.setChecked(false);
        }
        else {
            cbView.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The row's presentation is read from the checkbox tag set in getView, so one listener
        // instance serves every row.
        PresentationInfo presentation = (PresentationInfo)buttonView.getTag();
        if (isChecked)
            materialsFragment.checkedIds.add(presentation.id);
        else
            materialsFragment.checkedIds.remove(presentation.id);
    }

    /**
     * Overrides ArrayAdapter's lookups so that positions refer to the current filtered list rather
     * than to the list given to the constructor.
     */
    public PresentationInfo getItem(int index) {
        return mPresentations.get(index);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Row views are recycled, so every field below is reset for the current item, including
        // the visibility of report_title.
        if (convertView != null) {
            view = convertView;
        } else {
            view = View.inflate(getContext(), R.layout.list_item_presentation, null);
        }

        final PresentationInfo presentation = getItem(position);

        ((TextView) view.findViewById(R.id.report_date)).setText(Utils.formatDateHumanEn(presentation.report.date));
        ((TextView) view.findViewById(R.id.presentation_title)).setText(presentation.title);
        ((TextView) view.findViewById(R.id.presentation_speaker)).setText(presentation.description);
        ((TextView) view.findViewById(R.id.presentation_speaker)).setVisibility(View.VISIBLE);

        if (presentation.show_report) {
            ((TextView) view.findViewById(R.id.report_title)).setText("ПРМ: " + presentation.report.title);
            view.findViewById(R.id.report_title).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.report_title).setVisibility(View.GONE);
        }

        final CheckBox cbView = (CheckBox) view.findViewById(R.id.note_checkbox);
        cbView.setTag(presentation);
        // Detaching the listener while restoring the stored state keeps setChecked from being
        // recorded as a user change.
        cbView.setOnCheckedChangeListener(null);
        cbView.setChecked(materialsFragment.checkedIds.contains(presentation.id));
        cbView.setOnCheckedChangeListener(this);

        // A tap anywhere on the row toggles its checkbox, which then updates checkedIds through
        // onCheckedChanged.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbView.toggle();
            }
        });

        ImageView fileIcon = (ImageView) view.findViewById(R.id.file_icon);
        fileIcon.setImageResource(MaterialsFragment.getIconByType(presentation.type));

        fileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the icon downloads the file instead of toggling the check.
                materialsFragment.downloadFile(presentation.url);
            }
        });
        return view;
    }

    public int getCount() {
        return mPresentations.size();
    }

    /**
     * Static, so the chosen categories outlive this adapter and are preselected the next time the
     * dialog opens. It stays null until a choice is first applied.
     */
    public static Set<Integer> categoriesFilter;
    public void setCategoriesFilter(Set<Integer> ids) {
        // The given set is copied, so later changes to the dialog's selection set do not alter the
        // filter.
        categoriesFilter = new HashSet<Integer>(ids);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering. Swapping in the filtered copy
                // changes what getCount and getItem report.
                mPresentations = (ArrayList<PresentationInfo>) results.values; // has the filtered values
                notifyDataSetChanged(); // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<PresentationInfo> filtered = new ArrayList<PresentationInfo>(); // saves the filtered data

                // Category 0 ("select all") or an empty filter lets every presentation through
                for (PresentationInfo p : mOriginalPresentations) {
                    Log.d("SBE/Category", "Name:" + p.category_id + ":" + p.toString());
                    // With {3, 5}, a presentation of category 5 is kept and one of category 4 is
                    // dropped. The constraint argument plays no part in the decision.
                    if (categoriesFilter != null && categoriesFilter.size() != 0) {
                        if (categoriesFilter.contains(p.category_id))
                            filtered.add(p);
                        else if (categoriesFilter.contains(0))
                            filtered.add(p);
                    } else  filtered.add(p);
                }

                FilterResults results = new FilterResults();
                results.count = filtered.size();
                results.values = filtered;

                return results;
            }

        };
        return filter;
    }
}
