package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ChatMessage;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.ServerNotificationsHandler;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

/**
 * One chat (argument "chat_id"): its messages, oldest first, with the messages that were unread on
 * arrival marked; a form to write; and the context menu to invite, leave or delete. Everything
 * shown is marked read.
 */
public class ChatMessagesFragment extends BaseItemFragment implements View.OnClickListener,
		ConferenceInfo.MessageUpdatesListener, ServerNotificationsHandler {

	private static int mItemName = R.string.item_chats_more;

	/**
	 * Looked up once: a new chat's local id is replaced by the server's while the screen is open.
	 */
	ChatInfo mChat;

	MessagesAdapter mAdapter;

	/**
	 * Ids of the messages that were unread when shown.
	 */
	HashSet<Integer> mNewIds = new HashSet<Integer>();

	public ChatMessagesFragment() {
	}

	ChatInfo findChat() {
		if (mChat == null)
			mChat = getUserInfo().findChatById(getArguments().getInt("chat_id"));
		return mChat;
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		return findChat() == null ? null : mChat.preferredTitle(getUserInfo().me.id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());

		// An id unknown to the user (pushes and start intents pass it unchecked) falls back to the
		// chat list, as the popup does.
		if (findChat() == null) {
			slidingMenuActivity.replaceContentOnTop(new ChatsFragment());
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_chat_messages, null);

		ListView list = (ListView) view.findViewById(R.id.chat_messages_list);
		mAdapter = new MessagesAdapter(getActivity());
		list.setAdapter(mAdapter);

		view.findViewById(R.id.chat_message_send).setOnClickListener(this);
		if (!canWrite())
			view.findViewById(R.id.chat_send_form).setVisibility(View.GONE);

		showMessages();

		// The update redraws through newMessagesArrived.
		getApiService().getUpdateForChat(mChat, null);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mChat == null)
			return;
		getEventInfo().subscribeToMessageUpdates(this);
		SlidingMenuActivity.getSlidingMenuActivity(getActivity()).subscribeForServerUpdates(this);
	}

	@Override
	public void onPause() {
		getEventInfo().unsubscribeToMessageUpdates(this);
		SlidingMenuActivity.getSlidingMenuActivity(getActivity()).unsubscribeFromServerUpdates(this);
		super.onPause();
	}

	/**
	 * A closed chat, or one the user has left, takes no new messages.
	 */
	boolean canWrite() {
		int myId = getUserInfo().me.id;
		return !mChat.closed && (mChat.userName(myId) == null || mChat.userIsActive(myId));
	}

	/**
	 * Redraws the messages, then marks them all read, here and in the menu counter.
	 */
	void showMessages() {
		int myId = getUserInfo().me.id;
		for (ChatMessage message : mChat.messages) {
			if (!message.is_read && message.from != myId)
				mNewIds.add(message.id);
		}
		mAdapter.clear();
		mAdapter.addAll(mChat.messages);

		mChat.markAllRead(getActivity());
		SlidingMenuActivity.getSlidingMenuActivity(getActivity()).notifyDatasetChanged();
	}

	/**
	 * May be called off the main thread, so the redraw is posted to it.
	 */
	@Override
	public void newMessagesArrived() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getView() != null)
						showMessages();
				}
			});
		}
	}

	/**
	 * Chat pushes about this chat; the notifications service has already updated it.
	 */
	@Override
	public boolean canHandleServerNotification(Bundle data) {
		String alertType = data.getString("alert_type");
		Object oid = data.get("id");
		int id = (oid == null) ? 0 : Integer.valueOf(oid.toString());
		return ("chat_message".equals(alertType) || "chat_new".equals(alertType) || "chat_added".equals(alertType))
				&& id == mChat.id;
	}

	@Override
	public void handleServerNotification(Bundle data, long push_id) {
		if (getView() != null)
			showMessages();
	}

	/**
	 * Adds the message at once. A chat that has no server id yet keeps it until postStartChat or
	 * postStartGroupChat returns, which then sends it.
	 */
	@Override
	public void onClick(View v) {
		EditText input = (EditText) getView().findViewById(R.id.chat_message_input);
		String text = input.getText().toString().trim();
		if (text.length() == 0)
			return;

		ChatMessage message = new ChatMessage();
		message.message = text;
		message.from = getUserInfo().me.id;
		message.date = Utils.formatCurrentTime();
		message.is_read = true;
		mChat.messages.add(message);
		mChat.last_message = message.date;
		getApiService().postChatMessage(mChat.id, message);

		input.setText("");
		showMessages();
	}

	@Override
	public boolean hasContextMenu() {
		return findChat() != null;
	}

	/**
	 * Inviting and leaving are for group chats only.
	 */
	@Override
	public MenuRecord[] getContextItems() {
		if (findChat().is_personal) {
			return new MenuRecord[] {
					new MenuRecord(R.string.chat_delete, R.drawable.ic_menu_chats_small)
			};
		}
		return new MenuRecord[] {
				new MenuRecord(R.string.chat_invite, R.drawable.ic_menu_participants_small),
				new MenuRecord(R.string.chat_leave, R.drawable.ic_menu_chats_small),
				new MenuRecord(R.string.chat_delete, R.drawable.ic_menu_chats_small)
		};
	}

	@Override
	public void handleContextMenuClick(int titleResId) {
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		switch (titleResId) {
			case R.string.chat_invite:
				showInvite();
				break;
			case R.string.chat_leave:
				getApiService().postChatLeave(mChat.id);
				mChat.deactivate(getUserInfo().me.id);
				slidingMenuActivity.makeContentStepBack();
				break;
			case R.string.chat_delete:
				getApiService().postChatDelete(mChat.id);
				mChat.is_deleted = true;
				slidingMenuActivity.makeContentStepBack();
				break;
		}
	}

	/**
	 * Offers the chat contacts who are not active members yet.
	 */
	void showInvite() {
		final ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		for (ContactInfo contact : getEventInfo().chatContacts(getUserInfo().me.id)) {
			if (!mChat.hasUserId(contact.id))
				contacts.add(contact);
		}
		String[] names = new String[contacts.size()];
		for (int i = 0; i < contacts.size(); i++)
			names[i] = contacts.get(i).getFullName();

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.chat_invite)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactInfo contact = contacts.get(which);
						getApiService().postChatInvite(mChat.id, contact.id);
						mChat.addContact(contact);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Rows of news_message_item (the comment row): the sender's photo and name, the date (red while
	 * new) and the text. The user's own messages sit on a grey background.
	 */
	class MessagesAdapter extends ArrayAdapter<ChatMessage> {

		ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();

		MessagesAdapter(Context context) {
			super(context, R.layout.news_message_item, new ArrayList<ChatMessage>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : View.inflate(getContext(), R.layout.news_message_item, null);

			ChatMessage message = getItem(position);
			boolean own = message.from == getUserInfo().me.id;

			String name = own ? getUserInfo().me.getFullName() : mChat.userName(message.from);
			((TextView) view.findViewById(R.id.chat_message_user)).setText(name);
			TextView date = (TextView) view.findViewById(R.id.chat_message_date);
			date.setText(Utils.formatEventDateTime(Utils.parseDateTime(message.date)));
			date.setTextColor(getResources().getColor(mNewIds.contains(message.id) ? R.color.specific_red : R.color.text_time_place));
			((TextView) view.findViewById(R.id.chat_message_text)).setText(message.message);
			view.setBackgroundResource(own ? R.color.report_tab_bg : R.color.white);

			ImageView image = (ImageView) view.findViewById(R.id.chat_message_avatar);
			image.setTag(null);
			image.setImageResource(R.drawable.ic_profile_no_photo);
			ContactInfo sender = own ? getUserInfo().me : getEventInfo().findContactById(message.from);
			if (sender != null && sender.photo_url != null && sender.photo_url.startsWith("http")) {
				image.setTag(sender.photo_url);
				imgLoader.DisplayImage(sender.photo_url, R.drawable.ic_profile_no_photo, image);
			}

			return view;
		}
	}
}
