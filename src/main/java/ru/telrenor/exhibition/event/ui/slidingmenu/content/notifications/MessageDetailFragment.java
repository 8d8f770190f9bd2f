package ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.gpr2017.R;

/**
 * One administrative message, by the "msg_id" argument. Opening it marks it read and refreshes
 * the menu counter and the badge.
 */
public class MessageDetailFragment extends BaseItemFragment {

    private static int mItemName = R.string.administrative_message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.fragment_message_detail, container, false);

        int msg_id = getArguments().getInt("msg_id");
        // The same lookup as the popup: the database first, then the user's announces. An id from
        // a URL may match neither, and the screen then stays empty.
        AnnounceInfo message = DbHelper.findMessage(getActivity(), msg_id);
        if (message == null) {
            message = getUserInfo().findAnnounceById(msg_id);
        }
        if (message != null) {
            ((TextView) out.findViewById(R.id.notification_title)).setText(message.title);
            ((TextView) out.findViewById(R.id.notification_date)).setText(NotificationsFragment.formatDate(message.date));
            ((TextView) out.findViewById(R.id.notification_text)).setText(message.text);
        }

        DbHelper.markMessageRead(getActivity(), msg_id, 1);
        SlidingMenuActivity.getSlidingMenuActivity(getActivity()).notifyDatasetChanged();
        return out;
    }
}
