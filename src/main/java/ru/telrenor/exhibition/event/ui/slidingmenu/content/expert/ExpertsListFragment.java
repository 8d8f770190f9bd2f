/*
 * Shows a searchable, filterable list of contacts from getContacts(). reloadContacts() rebuilds
 * the rows from that source, applying both mSearchText and mWorkgroupsFilter. Typing in the search
 * box, applying the workgroup dialog and the contacts update callback all end in reloadContacts().
 * Both filter values live in the fragment rather than the view, so a recreated view shows the same
 * filtered list. Tapping a row opens ProfileFragment for the id stored in the row's tag.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.expert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.gpr2017.R;

/**
 * Lists the contacts returned by getContacts() (the event's experts here; subclasses give other
 * lists), narrowed by the search box and the workgroup filter. Each row's tag is the contact id,
 * and a tap opens the profile.
 */
public class ExpertsListFragment extends BaseItemFragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	private static int mItemName = R.string.item_experts;
	private static int mItemIcon = R.drawable.ic_menu_experts;
	private static int mItemIconSmall = R.drawable.ic_menu_experts_small;

	public static boolean isVisibleForUser() {
		// Whether the menu offers this list comes from the event's content visibility settings.
		return getEventInfo().contentVisibility.getExperts();
	}

	ContactsAdapter mAdapter;

	/**
	 * Kept in the fragment so that a recreated view can put the same text back into the search
	 * box.
	 */
	String mSearchText = "";

	/**
	 * Ticked workgroups of the filter dialog; empty or "Все" lets everyone through.
	 */
	Set<String> mWorkgroupsFilter = new HashSet<String>();

	public ExpertsListFragment() {
	}

	/**
	 * Subclasses override this to list other contacts; every filter and the workgroup dialog read
	 * from it.
	 */
	public List<ContactInfo> getContacts() {
		return getEventInfo().getExperts();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_experts_list, null);

		EditText search = (EditText) view.findViewById(R.id.experts_search);
		// The saved text is restored before the watcher is attached, so restoring it does not
		// trigger afterTextChanged.
		search.setText(mSearchText);
		search.addTextChangedListener(this);
		if (!getEventInfo().contentVisibility.getUsersFilter())
			search.setVisibility(View.GONE);

		ListView list = (ListView) view.findViewById(R.id.experts_list);
		// The blank slate appears automatically whenever the adapter holds no rows, including when
		// the filters exclude everyone.
		list.setEmptyView(view.findViewById(R.id.experts_blank_slate));
		mAdapter = new ContactsAdapter(getActivity(), new ArrayList<ContactInfo>());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		// Cached contacts are drawn first, then an update is requested, which redraws through
		// reloadContacts.
		reloadContacts();

		fetchUpdate();

		return view;
	}

	/**
	 * Reloads the event's contacts and redraws. The callback may come after the screen is gone,
	 * so errors are only logged.
	 */
	public void fetchUpdate() {
		getApiService().getUpdateForContacts(new Runnable() {
			@Override
			public void run() {
				try {
					reloadContacts();
				} catch (Throwable ex) {
					Log.e("SBE/Experts", ex.getMessage(), ex);
				}
			}
		});
	}

	/**
	 * Redraws the rows from getContacts() with the search text and the workgroup filter applied.
	 * Does nothing once the fragment has left its activity.
	 */
	public void reloadContacts() {
		// mAdapter is null until onCreateView has run, and there is no activity after detaching,
		// for example when the update callback arrives late.
		if (getActivity() == null || mAdapter == null)
			return;

		ArrayList<ContactInfo> shown = new ArrayList<ContactInfo>();
		// The match is a case-insensitive substring of the full name with company; a search that
		// is blank or only spaces shows everyone.
		String search = mSearchText.trim().toLowerCase();
		for (ContactInfo contact : getContacts()) {
			if (search.length() > 0 && !contact.getFullNameWithCompany().toLowerCase().contains(search))
				continue;
			if (!inWorkgroupsFilter(contact))
				continue;
			shown.add(contact);
		}

		// Clearing and refilling the adapter replaces all rows at once, and the list redraws from
		// it.
		mAdapter.clear();
		mAdapter.addAll(shown);
	}

	boolean inWorkgroupsFilter(ContactInfo contact) {
		// For example, a filter of {"A"} passes a contact whose workgroups are ["B", "A"] and
		// rejects one with ["B"]; a filter that includes "Все" passes everyone.
		if (mWorkgroupsFilter.isEmpty() || mWorkgroupsFilter.contains("Все"))
			return true;
		// Contacts bound from report speakers may come without workgroups.
		if (contact.workgroups == null)
			return false;
		for (String group : contact.workgroups) {
			if (mWorkgroupsFilter.contains(group))
				return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// The tag is the contact id that ContactsAdapter.getView stored on the row.
		args.putInt("user_id", (Integer) view.getTag());

		Fragment expertDetailFragment = new ProfileFragment();

		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		// Without the sliding-menu activity, the tap is ignored.
		if (slidingMenuActivity != null) {
			expertDetailFragment.setArguments(args);
			slidingMenuActivity.putContentOnTop(expertDetailFragment);
		}
	}

	/**
	 * The workgroup filter button; shown only when the event allows filtering by workgroup.
	 */
	@Override
	public View getTopRightView(Activity activity) {
		// Returns null, meaning no button, when the event does not allow filtering by workgroup.
		View view = null;
		if (getEventInfo().contentVisibility.getUserFilterWg()) {
			view = activity.getLayoutInflater().inflate(R.layout.user_list_filter, null);
			view.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		showWorkgroupsFilter();
	}

	/**
	 * Workgroups of the listed contacts, with "Все" first. The choice applies only when the
	 * apply button is pressed; closing keeps the old filter.
	 */
	void showWorkgroupsFilter() {
		View sc = getActivity().getLayoutInflater().inflate(R.layout.category_choice_dialog, null, false);
		// The shared choice-dialog layout is reused here without its title.
		sc.findViewById(R.id.notification_title).setVisibility(View.GONE);

		ArrayList<String> groups = new ArrayList<String>();
		for (ContactInfo contact : getContacts()) {
			if (contact.workgroups == null)
				continue;
			for (String group : contact.workgroups) {
				if (!groups.contains(group))
					groups.add(group);
			}
		}
		// Sorting comes before "Все" is inserted at index 0, so it stays first regardless of sort
		// order; duplicates are skipped while collecting.
		Collections.sort(groups);
		groups.add(0, "Все");

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setView(sc);
		ab.setCancelable(true);
		final Dialog d = ab.create();
		final SelectorListAdapter subAdapter = new SelectorListAdapter(getActivity(), groups);
		// The dialog starts with the current filter already in the adapter's selection.
		subAdapter.selectedItems.addAll(mWorkgroupsFilter);

		ListView lv = (ListView) sc.findViewById(R.id.selector_wrapper);
		lv.setAdapter(subAdapter);

		sc.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing discards whatever was ticked in the dialog, so mWorkgroupsFilter stays
				// as it was.
				d.dismiss();
			}
		});
		sc.findViewById(R.id.jump_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				// A new set is made from the adapter's selection, so later changes in the adapter
				// do not alter the applied filter.
				mWorkgroupsFilter = new HashSet<String>(subAdapter.selectedItems);
				reloadContacts();
			}
		});
		d.show();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every keystroke re-runs the filter over the whole contact list.
		mSearchText = s.toString();
		reloadContacts();
	}

	/**
	 * Rows of list_item_report_expert, each tagged with its contact id.
	 */
	static class ContactsAdapter extends ArrayAdapter<ContactInfo> {

		ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();

		public ContactsAdapter(Context context, ArrayList<ContactInfo> contacts) {
			super(context, R.layout.list_item_report_expert, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : View.inflate(getContext(), R.layout.list_item_report_expert, null);

			ContactInfo contact = getItem(position);
			// onItemClick reads this id to open the profile.
			view.setTag(contact.id);
			((TextView) view.findViewById(R.id.fullName)).setText(contact.getFullName());
			((TextView) view.findViewById(R.id.job_title)).setText(contact.job_title);
			((TextView) view.findViewById(R.id.company)).setText(contact.company_name);
			ImageView image = (ImageView) view.findViewById(R.id.photo);
			// Recycled rows are reset to no tag and the placeholder image first, so a row never
			// keeps the previous contact's photo; only http(s) URLs are loaded.
			image.setTag(null);

			image.setImageResource(R.drawable.ic_profile_no_photo);
			if (contact.photo_url != null && contact.photo_url.startsWith("http")) {
				image.setTag(contact.photo_url);
				imgLoader.DisplayImage(contact.photo_url, R.drawable.ic_profile_no_photo, image);
			}

			return view;
		}
	}
}
