package ru.telrenor.exhibition.event.ui.slidingmenu.content.expert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.mea.gpr2017.R;

/**
 * Checked state lives in selectedItems, keyed by item text rather than by view, so recycled rows
 * are restored from it.
 */
class SelectorListAdapter extends ArrayAdapter<String> implements  CompoundButton.OnCheckedChangeListener {
    public SelectorListAdapter(Context context, List<String> filters) {
        super(context, R.layout.list_item_workgroup_filter, filters);
    }
    public boolean needClearAll = false;
    public Set<String> selectedItems = new HashSet<String>() ;
    // This class implements OnCheckedChangeListener so we know when any check box has been ticked/unticked.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate the view.
        CheckBox myView = (CheckBox) ((convertView == null) ? View.inflate(getContext(),
                R.layout.list_item_workgroup_filter, null) : convertView);

        // Tag the CheckBox with the Position it is associated with
        myView.setTag(position);

        // Detach the listener while restoring the checked state so it does not fire for recycled views.
        myView.setOnCheckedChangeListener(null);
        myView.setChecked(selectedItems.contains(getItem(position)));
        myView.setText(getItem(position));
        myView.setOnCheckedChangeListener(this);
        return myView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The row position comes from the tag that getView sets.
        int pos = (Integer) buttonView.getTag();

        // Add or remove the value from the HashSet based on the checked state of the box.
        if (isChecked) {
            // When needClearAll is set, ticking position 1 empties the selection and unticks the
            // box instead of selecting that item.
            if (pos == 1 && needClearAll) {
                selectedItems.clear();
                buttonView.setChecked(false);
                notifyDataSetChanged();
            } else if (pos == 0) {
                selectedItems.clear();
                selectedItems.add("Все");
                notifyDataSetChanged();
            } else {
                // Picking any other item drops the "Все" marker.
                selectedItems.remove("Все");
                selectedItems.add(getItem(pos));
                notifyDataSetChanged();
            }
        } else {
            selectedItems.remove(getItem(pos));
        }
    }
}
