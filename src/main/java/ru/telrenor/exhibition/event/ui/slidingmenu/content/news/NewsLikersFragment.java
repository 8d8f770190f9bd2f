/*
 * Lists the users who liked one news item, reusing the experts list screen with its own contact
 * source. It expects "news_id" and "like_count" in the fragment arguments. fetchUpdate asks the
 * API for the likers, parses the "data" array into contacts, swaps mContacts and calls
 * reloadContacts. Tapping a row opens that user's profile.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.expert.ExpertsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

public class NewsLikersFragment extends ExpertsListFragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	private static int mItemName = R.string.item_likers;
	private static int mItemIcon = R.drawable.ic_menu_participants;
	private static int mItemIconSmall = R.drawable.ic_menu_participants_small;

	public static boolean isVisibleForUser() {
		return true;
	}
		
	public NewsLikersFragment() {		
	}

	@Override
	public List<ContactInfo> getContacts() {
		return mContacts;
	}

	ArrayList<ContactInfo> mContacts = new ArrayList<ContactInfo>();

	public String getHeaderTitle(Activity activity) {

		// Builds the header from the like_count argument; for example, 5 gives "5 нравится". A
		// missing key reads as 0 through Bundle.getInt.
		return getArguments().getInt("like_count") + " нравится";
	}

	@Override
	public void fetchUpdate() {

		getApiService().getNewsLikers(getArguments().getInt("news_id"), new ApiResponseRunnable() {
			public void run() {

				// Builds a fresh list and assigns it in one step, so getContacts never returns a
				// partly filled list.
				ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

				JSONArray contactsJSON = response.data.optJSONArray("data");

				for (int i = 0; i < contactsJSON.length(); i++) {
					// Each element of "data" becomes one ContactInfo; optJSONObject yields null
					// for an element that is not an object.
					contacts.add(new ContactInfo(contactsJSON.optJSONObject(i)));
				}

				mContacts = contacts;

				reloadContacts();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();

		// The row's tag is cast to Integer and used as the user id.
		int user_id = (Integer) view.getTag();
		
		// Linear search for the first contact with that id; its string form is passed as
		// "contact". If none matches, only user_id is passed.
		for(ContactInfo contact: mContacts) {
			
			if (contact.id == user_id){
				args.putString("contact", contact.toString());
				break;
			}
			
		}
		
		args.putInt("user_id", (Integer) view.getTag());

		Fragment expertDetailFragment = new ProfileFragment();

        SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(
        		getActivity());
		if (slidingMenuActivity != null && expertDetailFragment != null) {
			expertDetailFragment.setArguments(args);
			slidingMenuActivity.putContentOnTop(expertDetailFragment);
		}
	}
}
