/*
 * Backs the category choice dialog, where each row is a checkbox and selectedItems holds the ids
 * of checked categories. Position 0 is the "select all" row with id 0, and it is exclusive:
 * checking it clears every other id, and checking any other row removes 0.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.exhibition.event.model.CategoryInfo;
import ru.telrenor.mea.gpr2017.R;

public class SelectorListAdapter extends ArrayAdapter<CategoryInfo> implements CompoundButton.OnCheckedChangeListener {
	
	public Set<Integer> selectedItems = new HashSet<Integer> ();

	public SelectorListAdapter(Context context, List<CategoryInfo> items) {
		super(context, R.layout.list_item_workgroup_filter, items);
	}
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		View view = rowView;
		if(view == null){
			view = View.inflate(getContext(), R.layout.list_item_category, null);
		}

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_view);
		checkBox.setTag(position);
		// The listener is detached before setChecked so that binding a recycled row does not run
		// onCheckedChanged and alter the selection.
		checkBox.setOnCheckedChangeListener(null); // Important!
		checkBox.setChecked(selectedItems.contains(getItem(position).id));
		checkBox.setText(getItem(position).name);
		checkBox.setOnCheckedChangeListener(this);
		
		View colorView = view.findViewById(R.id.color_view);
        // The "select all" row has no colour of its own and gets a fixed drawable, while other
        // rows need a colour string that Color.parseColor accepts.
        if (position == 0) {//Особый вид для "выбрать все"
            colorView.setBackgroundResource(R.drawable.ic_color_all);
        } else {
            colorView.setBackgroundColor(Color.parseColor(getItem(position).color));
        }

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.findViewById(R.id.checkbox_view).performClick();
			}
		});

		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final int pos = (Integer) buttonView.getTag();
		if (isChecked){
			if (pos == 0) {
				selectedItems.clear();
				selectedItems.add(0);
				// Redraws every row so that boxes cleared from the set show unchecked; for
				// example, {3, 5} becomes {0}.
				notifyDataSetChanged();
			} else {
				selectedItems.remove(0);
				selectedItems.add(getItem(pos).id);
				notifyDataSetChanged();
			}
		}
		else
			selectedItems.remove(getItem(pos).id);
	}

}
