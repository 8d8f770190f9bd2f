package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ContentVisibility;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.gpr2017.R;

/**
 * Another person's card. The person is found by the "user_id" argument among the event's people;
 * the likers list also passes the person itself as "contact" JSON, used when the id is not found.
 */
public class ProfileFragment extends BaseItemFragment implements View.OnClickListener {

	private static int mItemName = R.string.profile;

	ContactInfo mContact;

	public ProfileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile, null);

		mContact = getEventInfo().findContactById(getArguments().getInt("user_id"));
		if (mContact == null)
			mContact = new ContactInfo(getArguments().getString("contact"));

		ContentVisibility visibility = getEventInfo().contentVisibility;
		ContactInfo c = mContact;

		ImageView photo = (ImageView) view.findViewById(R.id.profile_photo);
		ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();
		photo.setImageResource(R.drawable.ic_profile_no_photo);
		if (c.photo_url != null && c.photo_url.startsWith("http")) {
			imgLoader.DisplayImage(c.photo_url, R.drawable.ic_profile_no_photo, photo);
		}

		((TextView) view.findViewById(R.id.profile_name)).setText(c.getFullName());
		showText(view, R.id.profile_role, c.role == null ? null : getString(c.role.getStringId()), visibility.getAttrRole());
		showText(view, R.id.profile_job_title, c.job_title, c.show_job_title);
		showText(view, R.id.profile_company, c.company_name, c.show_company_name);
		showText(view, R.id.profile_division, c.division, c.show_division);
		showText(view, R.id.profile_workgroups, c.workgroups == null ? null : c.getMyWorkgroup(), visibility.getAttrWg());
		showText(view, R.id.profile_email, c.contact_email, c.show_email && visibility.getAttrEmail());
		showText(view, R.id.profile_phone, c.contact_phone, c.show_phone && visibility.getAttrPhone());
		showText(view, R.id.profile_site, c.site, c.show_site);
		showText(view, R.id.profile_about, c.about, true);
		showText(view, R.id.profile_company_profile, c.company_profile, c.show_company_profile);
		showText(view, R.id.profile_company_phone, c.company_phone, c.show_company_phone);
		showText(view, R.id.profile_company_email, c.company_email, c.show_company_email);
		showText(view, R.id.profile_company_address, c.getFullCompanyAddress(), c.show_company_address);

		ImageView logo = (ImageView) view.findViewById(R.id.profile_company_logo);
		if (c.company_logo_url != null && c.company_logo_url.startsWith("http")) {
			logo.setVisibility(View.VISIBLE);
			imgLoader.DisplayImage(c.company_logo_url, R.drawable.ic_profile_no_photo, logo);
		}

		// The speaker's reports; a tap opens the report.
		ViewGroup reports = (ViewGroup) view.findViewById(R.id.profile_reports);
		List<ReportInfo> events = getEventInfo().getExpertEvents(c.id);
		for (ReportInfo report : events) {
			View row = inflater.inflate(R.layout.profile_report_item, reports, false);
			((TextView) row.findViewById(R.id.profile_report_title)).setText(report.title);
			((TextView) row.findViewById(R.id.profile_report_date)).setText(report.getFullDate());
			row.setTag(report);
			row.setOnClickListener(this);
			reports.addView(row);
		}
		if (events.size() == 0)
			view.findViewById(R.id.profile_reports_title).setVisibility(View.GONE);

		// Starring and writing are offered for other people only; writing also needs the person
		// to accept chats.
		boolean isMe = c.id == getUserInfo().me.id;
		Button star = (Button) view.findViewById(R.id.profile_star);
		star.setText(c.starred ? R.string.profile_unstar : R.string.profile_star);
		star.setOnClickListener(this);
		star.setVisibility(isMe ? View.GONE : View.VISIBLE);

		View write = view.findViewById(R.id.profile_write);
		write.setOnClickListener(this);
		write.setVisibility(!isMe && c.allow_chat && visibility.getChats() ? View.VISIBLE : View.GONE);

		return view;
	}

	/**
	 * Empty texts, and the text "null" that org.json gives for a JSON null, are hidden.
	 */
	void showText(View root, int id, String text, boolean visible) {
		TextView view = (TextView) root.findViewById(id);
		if (visible && !TextUtils.isEmpty(text) && !"null".equals(text)) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.profile_star:
				mContact.starred = !mContact.starred;
				getApiService().toggleStarred(mContact.id);
				((Button) v).setText(mContact.starred ? R.string.profile_unstar : R.string.profile_star);
				break;
			case R.id.profile_write:
				startChat();
				break;
			default:
				Bundle args = new Bundle();
				args.putInt("report_id", ((ReportInfo) v.getTag()).id);
				Fragment report = new ReportTabFragment();
				report.setArguments(args);
				SlidingMenuActivity.getSlidingMenuActivity(getActivity()).putContentOnTop(report);
		}
	}

	/**
	 * Opens the personal chat with this person. A new chat is added at once with a local id; the
	 * server's id replaces it when postStartChat returns, and messages written meanwhile are sent
	 * then.
	 */
	void startChat() {
		ChatInfo chat = getUserInfo().findChatWithContactId(mContact.id);
		if (chat == null) {
			chat = new ChatInfo(mContact);
			chat.is_personal = true;
			getUserInfo().chats.add(chat);
			getApiService().postStartChat(chat, mContact.id);
		}

		Bundle args = new Bundle();
		args.putInt("chat_id", chat.id);
		Fragment chatFragment = new ChatMessagesFragment();
		chatFragment.setArguments(args);
		SlidingMenuActivity.getSlidingMenuActivity(getActivity()).putContentOnTop(chatFragment);
	}
}
