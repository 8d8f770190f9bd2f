/*
 * Fills news-style list rows for feedback posts: time, extract, comment count, author photo, and
 * either the author's name or the admin labels. Rows come from mList, which starts as the
 * constructor's list and can be replaced through setFeedback. getCount, getItem and getView all
 * read that same field, so the rows counted and the rows drawn stay in step.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Feedback;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

public class FeedbackItemAdapter extends ArrayAdapter<Feedback> {
	List<Feedback> mList = new ArrayList<Feedback>();
	final int GRAY_COLOR = Color.rgb(132, 134, 136);
	ImageLoader imgLoader;

	public FeedbackItemAdapter(Context context, ArrayList<Feedback> feedback) {
		super(context, R.layout.list_item_news, feedback);
		this.mList = feedback;
		imgLoader = EventApplication.getInstance().getImageLoader();
	}

	/**
	 * Swapping the list and notifying makes the ListView redraw from the new one. ArrayAdapter's
	 * own stored list stays the one given to the constructor.
	 */
	public void setFeedback(ArrayList<Feedback> newsUpdate) {
		this.mList = newsUpdate;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		if (convertView != null) {
			view = convertView;
		} else {
			view = View.inflate(getContext(), R.layout.list_item_news, null);
		}

		Feedback feedback = mList.get(position);

		String time = String.format("%s | %s",
				Utils.formatTimeHHMM(feedback.getDate()),
				Utils.formatDateHumanEn(feedback.getDate()));

		TextView timeText = (TextView) view.findViewById(R.id.time);
		timeText.setText(time);
		final TextView titleText = (TextView) view.findViewById(R.id.title);
		titleText.setText(feedback.getExtract());

		// With zero comments the counter is made invisible rather than gone, so every row keeps
		// the same layout.
		if (feedback.comments_count > 0) {
			view.findViewById(R.id.comments_count).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.comments_count).setVisibility(View.INVISIBLE);
		}
		TextView likes_count = (TextView) view.findViewById(R.id.likes_count);
		likes_count.setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.comments_count))
				.setText(getContext().getString(R.string.comments_count,
						String.valueOf(feedback.comments_count)));
		ImageView authorImage = ((ImageView) view
				.findViewById(R.id.author_photo));
		authorImage.setTag(null);
		// Only photo values starting with "http" go to the ImageLoader, with the URL as the tag.
		// Any other value gets the placeholder, which also resets a recycled row.
		if (feedback.author_photo == null
				|| !feedback.author_photo.startsWith("http")) {
			authorImage.setImageResource(R.drawable.ic_profile_no_photo);
		} else {
			authorImage.setTag(feedback.author_photo);
			imgLoader.DisplayImage(feedback.author_photo,
					R.drawable.ic_profile_no_photo, authorImage);
		}

		// Posts without a usable author (null, empty or the text "null") are shown as admin posts
		// with the admin labels. Otherwise the author's name block replaces those labels.
		if (feedback.author == null || "null".equals(feedback.author)
				|| feedback.author.length() <= 0) {
			view.findViewById(R.id.author_title_view).setVisibility(View.GONE);
			view.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);

			view.findViewById(R.id.admin_date)
					.setVisibility(View.VISIBLE);
		} else {
			((TextView) view.findViewById(R.id.author_name))
					.setText(feedback.author);
			view.findViewById(R.id.author_title_view).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.admin_post).setVisibility(View.GONE);
			view.findViewById(R.id.admin_date).setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Reads mList so that, after setFeedback, the count matches the list that getView indexes.
	 */
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Feedback getItem(int position) {
		return mList.get(position);
	}
}
