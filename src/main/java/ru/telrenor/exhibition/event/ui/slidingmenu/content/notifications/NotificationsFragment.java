/*
 * Lists the administrative messages held in the database, showing unread titles in bold. A tap
 * builds a MessageDetailFragment, puts the tapped message's id under "msg_id" and places the
 * fragment on top of the sliding menu content. The list is loaded once, when the view is created.
 * formatDate is shared with the detail screen, so both show a message date the same way.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

/**
 * The administrative messages stored in the database; unread ones are shown in bold. A tap opens
 * MessageDetailFragment, which marks the message read.
 */
public class NotificationsFragment extends BaseItemFragment implements AdapterView.OnItemClickListener {

    private static int mItemName = R.string.item_notifications;
    private static int mItemIconSmall = R.drawable.ic_menu_notifications_small;

    /**
     * True when the event's content visibility settings enable notifications.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getNotifications();
    }

    /** The menu counter and the launcher badge: the unread messages */
    public static int getItemCounter(Context context) {
        return DbHelper.countUnreadMessages(context);
    }

    /** "10 октября 2017, 17:30" for a server timestamp; any other text is shown as it is. */
    static String formatDate(String date) {
        // A null input is returned as null without parsing. When parseDateTime yields null, the
        // input text is returned unchanged, so an unparseable date still shows as the raw string.
        Date parsed = date == null ? null : Utils.parseDateTime(date);
        return parsed == null ? date : Utils.formatEventDateTime(parsed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.fragment_notifications, container, false);

        // The messages are read once here; the adapter is given this list and nothing reloads it
        // while the screen is shown.
        List<AnnounceInfo> messages = DbHelper.getMessages(getActivity());
        // The blank slate shows only for an empty list; otherwise it is removed from layout.
        out.findViewById(R.id.notifications_blank_slate).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);

        ListView list = (ListView) out.findViewById(R.id.notifications_list);
        list.setAdapter(new MessagesAdapter(messages));
        list.setOnItemClickListener(this);
        return out;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's adapter is a MessagesAdapter, so the item at a tapped position is that row's
        // AnnounceInfo.
        AnnounceInfo message = (AnnounceInfo) parent.getItemAtPosition(position);

        Bundle args = new Bundle();
        // MessageDetailFragment reads this key with getInt, so the key name and the int type must
        // match there.
        args.putInt("msg_id", message.id);
        Fragment detailFragment = new MessageDetailFragment();
        detailFragment.setArguments(args);
        SlidingMenuActivity.getSlidingMenuActivity(getActivity()).putContentOnTop(detailFragment);
    }

    class MessagesAdapter extends ArrayAdapter<AnnounceInfo> {

        public MessagesAdapter(List<AnnounceInfo> messages) {
            super(getActivity(), R.layout.list_item_notification, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is refilled in full, the typeface included, so a bold title from an
            // unread row never carries over to a read one.
            View view = convertView != null ? convertView : View.inflate(getContext(), R.layout.list_item_notification, null);
            AnnounceInfo message = getItem(position);

            TextView title = (TextView) view.findViewById(R.id.notification_title);
            title.setText(message.title);
            title.setTypeface(null, message.isUnread ? Typeface.BOLD : Typeface.NORMAL);
            ((TextView) view.findViewById(R.id.notification_date)).setText(formatDate(message.date));
            ((TextView) view.findViewById(R.id.notification_text)).setText(message.text);
            return view;
        }
    }
}
