/*
 * Builds the partners screen by inflating one row per PartnerInfo straight into a plain container,
 * with no adapter. The description or site line is hidden when its text is empty. The header title
 * comes from the event's partners_title. With a null or empty partner list, the blank slate is
 * shown and no rows are added.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.partners;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.telrenor.exhibition.event.model.PartnerInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.gpr2017.R;

/**
 * The event's partners, one row each, under the event's own title for them when it has one.
 */
public class PartnersFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_partners;
	private static int mItemIcon = R.drawable.ic_menu_partners;
	private static int mItemIconSmall = R.drawable.ic_menu_partners_small;

	/**
	 * True when the event's content visibility settings enable partners.
	 */
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getPartners();
	}

	public PartnersFragment() {
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		String title = getEventInfo().partners_title;
		// An empty title is turned into null, the same as a missing one.
		return TextUtils.isEmpty(title) ? null : title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.fragment_partners, null);

		ViewGroup list = (ViewGroup) out.findViewById(R.id.partners_list);

		// The event may come without the "partners" key.
		if (getEventInfo().partners == null || getEventInfo().partners.size() == 0) {
			out.findViewById(R.id.partners_blank_slate).setVisibility(View.VISIBLE);
			return out;
		}

		for (PartnerInfo partner : getEventInfo().partners) {
			// Inflated against the list so it gets the list's layout params, but not attached yet;
			// addView below attaches it.
			View row = inflater.inflate(R.layout.list_item_partner, list, false);
			((TextView) row.findViewById(R.id.partner_name)).setText(partner.name);
			showText(row, R.id.partner_description, partner.description);
			showText(row, R.id.partner_site, partner.site);
			list.addView(row);
		}
		return out;
	}

	/**
	 * Each row is freshly inflated, so its text views start visible and only need hiding when the
	 * text is null or empty.
	 */
	void showText(View row, int id, String text) {
		TextView view = (TextView) row.findViewById(id);
		if (TextUtils.isEmpty(text))
			view.setVisibility(View.GONE);
		else
			view.setText(text);
	}
}
