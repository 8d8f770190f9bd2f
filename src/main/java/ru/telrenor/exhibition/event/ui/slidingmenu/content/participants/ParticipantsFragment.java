package ru.telrenor.exhibition.event.ui.slidingmenu.content.participants;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.expert.ExpertsListFragment;
import ru.telrenor.mea.gpr2017.R;

/**
 * Lists the event's contacts other than the experts and the user, with the experts list's search
 * and filter.
 */
public class ParticipantsFragment extends ExpertsListFragment {

	private static int mItemName = R.string.item_participants;
	private static int mItemIcon = R.drawable.ic_menu_participants;
	private static int mItemIconSmall = R.drawable.ic_menu_participants_small;

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getUsers();
	}

	public ParticipantsFragment() {
	}

	@Override
	public List<ContactInfo> getContacts() {
		return getEventInfo().nonSpeakerContacts(getUserInfo().me.id);
	}

	/**
	 * Profiles of participants open only when the event shows them.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getEventInfo().contentVisibility.getUsersProfile())
			super.onItemClick(parent, view, position, id);
	}
}
