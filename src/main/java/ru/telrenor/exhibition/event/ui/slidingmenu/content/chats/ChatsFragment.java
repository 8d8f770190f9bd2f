/*
 * Lists the user's chats in two groups, personal and group, each rebuilt from the user info
 * whenever the view is created or new messages arrive while the fragment is resumed. mSelected
 * holds the ticked chat ids. The row checkboxes fill it, and the batch delete and leave actions
 * read it and then clear it. Tapping a row opens ChatMessagesFragment for that chat id. A new
 * group chat is first added locally and then posted to the server.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ChatMessage;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * The user's personal and group chats, newest first with the moderator chat on top. Ticked chats
 * can be deleted or left together, and a new group chat is started from the context menu.
 */
public class ChatsFragment extends BaseItemFragment implements View.OnClickListener, ConferenceInfo.MessageUpdatesListener {

	private static int mItemName = R.string.item_chats_more;
	private static int mItemIcon = R.drawable.ic_menu_chats;
	private static int mItemIconSmall = R.drawable.ic_menu_chats_small;

	public static boolean isVisibleForUser() {
		// Whether the menu offers chats comes from the event's content visibility settings.
		return getEventInfo().contentVisibility.getChats();
	}

	/**
	 * The menu badge: unread messages over all chats.
	 */
	public static int getItemCounter(Context context) {
		return getUserInfo().unreadChatCounter();
	}

	/**
	 * Ids of the ticked chats.
	 */
	HashSet<Integer> mSelected = new HashSet<Integer>();

	public ChatsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chats, null);
		// A freshly created view starts with nothing ticked, because the checkboxes are drawn from
		// mSelected.
		mSelected.clear();
		reloadChats(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Subscribes only while resumed and unsubscribes in onPause, so no redraw is requested for
		// a paused screen.
		getEventInfo().subscribeToMessageUpdates(this);
	}

	@Override
	public void onPause() {
		getEventInfo().unsubscribeToMessageUpdates(this);
		super.onPause();
	}

	/**
	 * May be called off the main thread, so the redraw is posted to it.
	 */
	@Override
	public void newMessagesArrived() {
		// The listener can fire after the fragment has left its activity; in that case there is
		// nothing to post to.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getView() != null)
						reloadChats(getView());
				}
			});
		}
	}

	/**
	 * Takes the view as a parameter because getView() is still null when onCreateView calls this.
	 */
	void reloadChats(View view) {
		ArrayList<ChatInfo> personal = getUserInfo().getPersonalChats();
		ArrayList<ChatInfo> group = getUserInfo().getGroupChats();

		listChats(view, R.id.chats_personal_list, personal);
		listChats(view, R.id.chats_group_list, group);
		// Each section hides on its own, and the blank slate shows only when both are empty; for
		// example, 0 personal and 2 group chats hide the personal section, show the group one, and
		// hide the blank slate.
		view.findViewById(R.id.chats_personal_wrapper).setVisibility(personal.size() == 0 ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.chats_group_wrapper).setVisibility(group.size() == 0 ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.chats_blank_slate).setVisibility(personal.size() + group.size() == 0 ? View.VISIBLE : View.GONE);
	}

	void listChats(View view, int listId, ArrayList<ChatInfo> chats) {
		ViewGroup list = (ViewGroup) view.findViewById(listId);
		// Clears the previous rows before rebuilding so that redraws do not duplicate them.
		list.removeAllViews();
		int myId = getUserInfo().me.id;

		for (final ChatInfo chat : chats) {
			View row = View.inflate(getActivity(), R.layout.list_item_chat, null);
			((TextView) row.findViewById(R.id.chat_title)).setText(chat.preferredTitle(myId));

			// Shows the time of the last message, falling back to the chat's start date when no
			// message time is set.
			String date = (chat.last_message != null && chat.last_message.length() != 0) ? chat.last_message : chat.start_date;
			((TextView) row.findViewById(R.id.chat_date)).setText(Utils.formatDateHumanEn(date));

			TextView lastText = (TextView) row.findViewById(R.id.chat_last_text);
			// The preview is the text of the newest message, which is the last in the list; a chat
			// with no messages hides the preview line.
			if (chat.messages.size() > 0) {
				ChatMessage last = chat.messages.get(chat.messages.size() - 1);
				lastText.setText(last.message);
			} else {
				lastText.setVisibility(View.GONE);
			}

			TextView status = (TextView) row.findViewById(R.id.chat_status);
			// Only one status is shown, checked in order: closed, then left (the user is a member
			// but no longer active), then moderator chat; a closed moderator chat therefore shows
			// "closed".
			if (chat.closed)
				status.setText(R.string.chat_closed);
			else if (chat.userName(myId) != null && !chat.userIsActive(myId))
				status.setText(R.string.chat_left);
			else if (chat.with_moderator)
				status.setText(R.string.chat_with_moderator);
			else
				status.setVisibility(View.GONE);

			int unread = chat.getUnreadCount(myId);
			TextView counter = (TextView) row.findViewById(R.id.chat_unread);
			counter.setText(String.valueOf(unread));
			// The unread badge is hidden at zero.
			counter.setVisibility(unread == 0 ? View.GONE : View.VISIBLE);

			CheckBox check = (CheckBox) row.findViewById(R.id.chat_checkbox);
			// The saved tick state is applied before the listener is attached, so restoring it
			// does not fire the listener and change mSelected.
			check.setChecked(mSelected.contains(chat.id));
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						mSelected.add(chat.id);
					else
						mSelected.remove(chat.id);
				}
			});

			// onClick reads this tag to find which chat the row belongs to.
			row.setTag(chat);
			row.setOnClickListener(this);
			list.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		openChat(((ChatInfo) v.getTag()).id);
	}

	void openChat(int chat_id) {
		Bundle args = new Bundle();
		// ChatMessagesFragment reads this "chat_id" argument to look up the chat in the user's
		// chats.
		args.putInt("chat_id", chat_id);
		Fragment chatFragment = new ChatMessagesFragment();
		chatFragment.setArguments(args);
		SlidingMenuActivity.getSlidingMenuActivity(getActivity()).putContentOnTop(chatFragment);
	}

	@Override
	public boolean hasContextMenu() {
		return true;
	}

	@Override
	public MenuRecord[] getContextItems() {
		return new MenuRecord[] {
				new MenuRecord(R.string.chat_new_group, R.drawable.ic_new_note),
				new MenuRecord(R.string.chats_delete_selected, R.drawable.ic_menu_chats_small),
				new MenuRecord(R.string.chats_leave_selected, R.drawable.ic_menu_chats_small)
		};
	}

	@Override
	public void handleContextMenuClick(int titleResId) {
		switch (titleResId) {
			case R.string.chat_new_group:
				showNewGroupChat();
				break;
			case R.string.chats_delete_selected:
			case R.string.chats_leave_selected:
				// Works on a copy, because mSelected is cleared after the loop; the id order
				// follows the set's iteration order.
				ArrayList<Integer> ids = new ArrayList<Integer>(mSelected);
				// With nothing ticked, only a message is shown and no request is sent.
				if (ids.size() == 0) {
					ViewUtils.createToastDialog(getActivity(), getString(R.string.chats_none_selected), Toast.LENGTH_LONG).show();
					break;
				}
				// Deleted chats are hidden from the lists; a chat the user left stays, marked as left.
				if (titleResId == R.string.chats_delete_selected)
					getApiService().postBatchChatDelete(ids);
				else
					getApiService().postBatchChatExit(ids);
				// The local chats are updated right away to match the request that was just sent,
				// so the redraw below already reflects the change.
				for (int id : ids) {
					ChatInfo chat = getUserInfo().findChatById(id);
					if (titleResId == R.string.chats_delete_selected)
						chat.is_deleted = true;
					else
						chat.deactivate(getUserInfo().me.id);
				}
				// The selection is cleared before rebuilding, so every row comes back unticked.
				mSelected.clear();
				reloadChats(getView());
				break;
		}
	}

	/**
	 * Ticks people to chat with. The chat is added at once with a local id and opened; the
	 * server's id replaces the local one when postStartGroupChat returns.
	 */
	void showNewGroupChat() {
		// names and checked are parallel to contacts by index, and the dialog's "which" refers to
		// the same positions.
		final ArrayList<ContactInfo> contacts = getEventInfo().chatContacts(getUserInfo().me.id);
		String[] names = new String[contacts.size()];
		for (int i = 0; i < contacts.size(); i++)
			names[i] = contacts.get(i).getFullName();
		final boolean[] checked = new boolean[contacts.size()];

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.chat_new_group)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.chat_create, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first ticked contact creates the chat and later ones are added to
						// it; for example, ticks at positions 1 and 3 create the chat from
						// contacts[1], add contacts[3], and give ids = [id of 1, id of 3].
						ChatInfo chat = null;
						ArrayList<Integer> ids = new ArrayList<Integer>();
						for (int i = 0; i < contacts.size(); i++) {
							if (!checked[i])
								continue;
							if (chat == null)
								chat = new ChatInfo(contacts.get(i));
							else
								chat.addContact(contacts.get(i));
							ids.add(contacts.get(i).id);
						}
						// Pressing create with no one ticked does nothing.
						if (chat == null)
							return;
						// The chat is added to the user's chats before it is opened, so
						// ChatMessagesFragment can find it by its local id.
						getUserInfo().chats.add(chat);
						getApiService().postStartGroupChat(chat, ids);
						openChat(chat.id);
					}
				})
				.show();
	}
}
