/*
 * Renders one contact per row for report expert lists: full name, job title and division as text,
 * plus a photo slot. The photo starts as the no-photo placeholder and is replaced by the shared
 * image loader only when the contact's photo URL begins with "http". FragmentReportExpertList
 * calls getView directly, with no parent, to build each row.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.gpr2017.R;

class ExpertAdapter extends ArrayAdapter<ContactInfo> {

	/**
	 * Loader taken from the application singleton when the adapter is built, and shared by every
	 * row it renders.
	 */
	ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();

	public ExpertAdapter(Context context, ArrayList<ContactInfo> menuItems) {
		super(context, R.layout.list_item_report_expert, menuItems);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : View.inflate(getContext(), R.layout.list_item_report_expert, null);

		ContactInfo contact = getItem(position);
		((TextView) view.findViewById(R.id.fullName)).setText(contact.getFullName());
		((TextView) view.findViewById(R.id.job_title)).setText(contact.job_title);
		((TextView) view.findViewById(R.id.company)).setText(contact.division);
		ImageView image = (ImageView) view.findViewById(R.id.photo);
		image.setTag(null);

		image.setImageResource(R.drawable.ic_profile_no_photo);
		if (contact.photo_url != null && contact.photo_url.startsWith("http")) {
			image.setTag(contact.photo_url);
			imgLoader.DisplayImage(contact.photo_url, R.drawable.ic_profile_no_photo, image);
		}

		return view;
	}
}
