/*
 * Lets the user set, per report, how many days ahead a notification comes, with one slider row for
 * each setting whose default_period is not 0. Each slider holds its NotificationSetting as its
 * tag, and moving the slider writes new_period through showProgressText, while period keeps the
 * value the server last accepted. Reset puts every new_period back to its default. Save posts all
 * new_period values and copies them into period only on success. Label positions need measured
 * widths, so updateProgress reruns on each layout of the root view.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.NotificationSetting;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class NotificationSettingsFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_notifications;
	private static int mItemIcon = R.drawable.ic_menu_help;
	private static int mItemIconSmall = R.drawable.ic_menu_help_small;
	ImageLoader imgLoader = null;

	/**
	 * Progress 0 means a period of 7. For example, period 10 is progress 3.
	 */
	static final int OFFSET = 7;

	public static boolean isVisibleForUser() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.fragment_notification_settings,
				container, false);

		ConferenceInfo event = getEventInfo();
		// fill notifications (only notification which can be set ==
		// default_period != 0)

		ViewGroup settings = (ViewGroup) out
				.findViewById(R.id.notifications_container);
		final View bottom = out.findViewById(R.id.notifications_bottom);
		// The button bar stays hidden until a slider leaves the stored period, and nothing in this
		// class hides it again while the view lives.
		bottom.setVisibility(View.GONE);
		settings.removeAllViews();
		for (NotificationSetting record : event.notification_settings) {
			// Settings with default_period 0 get no row, yet the reset and save loops still cover
			// them.
			if (record.default_period == 0)
				continue;
			// + add settings item
			View item = inflater.inflate(R.layout.notification_setting_item,
					null, false);
			((TextView) item.findViewById(R.id.report_title))
					.setText(record.report_title);
			final TextView text_seekbar = (TextView) item
					.findViewById(R.id.progress_title);
			final SeekBar seekBar = (SeekBar) item.findViewById(R.id.seekBar);
			seekBar.setTag(record);
			// Each visit starts from the stored period, which drops edits from an earlier visit
			// that were never saved.
			record.new_period = record.period;
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// showProgressText must run first because it writes the new_period compared
					// below: with a stored period of 10 and the slider moved to progress 5,
					// new_period becomes 12 and the bar appears.
					showProgressText(seekBar, progress, text_seekbar);
					NotificationSetting record = (NotificationSetting) seekBar
							.getTag();
					if (record.new_period != record.period)
						bottom.setVisibility(View.VISIBLE);
				}

			});
			// The slider has no width yet, so the label lands at the wrong x until the layout
			// listener repositions it.
			seekBar.setProgress(record.new_period - OFFSET);
			settings.addView(item);
		}

		out.findViewById(R.id.cancel_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().onBackPressed();
					}
				});

		out.findViewById(R.id.reset_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ConferenceInfo event = getEventInfo();
						for (NotificationSetting record : event.notification_settings) {
							record.new_period = record.default_period;
						}
						// Sliders whose value actually changes fire onProgressChanged, which can
						// reveal the button bar.
						updateProgress();
					}
				});

		out.findViewById(R.id.save_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// save notifications
						try {
							ConferenceInfo event = getEventInfo();
							JSONArray params = new JSONArray();
							// Every setting is sent, including those with no row. period takes the
							// sent value only once the server has stored it.
							for (NotificationSetting record : event.notification_settings) {
								JSONObject item = new JSONObject();
								item.putOpt("report_id", record.report_id);
								item.putOpt("period", record.new_period);
								params.put(item);
							}
							ApiResponseRunnable okHook = new ApiResponseRunnable() {
								@Override
								public void run() {
									for (NotificationSetting record : getEventInfo().notification_settings) {
										// period catches up only here, so after a failed request
										// it keeps the old value and the edits stay in new_period.
										record.period = record.new_period;
									}
									ViewUtils
											.createToastDialog(
													getActivity(),
													"Настройки обновлены",
													Toast.LENGTH_LONG).show();
									getActivity().onBackPressed();
								}
							};
							ApiResponseRunnable failHook = new ApiResponseRunnable() {
								@Override
								public void run() {
									ViewUtils
											.createToastDialog(
													getActivity(),
													"Не удалось сохранить настройки",
													Toast.LENGTH_LONG).show();
								}

							};
							getApiService().postNotificationSettings(params, okHook,
									failHook);

						} catch (JSONException e) {
						}
					}
				});

		// updateProgress reapplies new_period rather than period, so relayouts keep the positions
		// the user chose.
		out.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				updateProgress();
			}
		});
		return out;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Needs getView(), so it can only run while the fragment's view exists.
	 */
	void updateProgress() {
		ViewGroup settings = (ViewGroup) getView().findViewById(
				R.id.notifications_container);
		for (int i = 0; i < settings.getChildCount(); i++) {
			View item = settings.getChildAt(i);
			final TextView text_seekbar = (TextView) item
					.findViewById(R.id.progress_title);
			final SeekBar seekBar = (SeekBar) item.findViewById(R.id.seekBar);
			NotificationSetting record = (NotificationSetting) seekBar.getTag();
			seekBar.setProgress(record.new_period - OFFSET);
			showProgressText(seekBar, seekBar.getProgress(), text_seekbar);
		}
	}

	private void showProgressText(SeekBar seekBar, int progress,
			TextView text_seekbar) {
		// Thumb distance along the track is the width less one thumb offset on each side, scaled
		// by progress/max: width 500, offset 20, progress 3 and max 10 give 460*3/10 = 138.
		int val = (seekBar.getWidth() - seekBar.getThumbOffset() * 2) * progress
				/ seekBar.getMax();
		text_seekbar.setText((progress + OFFSET) + " " + daysForValue(progress + OFFSET));
		// In that example the label goes at the slider's x + 138 + 10, clamped to the slider width
		// minus the label width minus 20.
		float x = seekBar.getX() + val + (seekBar.getThumbOffset() / 2);
		float min_right = seekBar.getWidth() - text_seekbar.getWidth() - 20;
		if (x > min_right)
			x = min_right;
		text_seekbar.setX(x);

		NotificationSetting item = (NotificationSetting) seekBar.getTag();
		// This label update is also what records the chosen period on the setting.
		item.new_period = progress + OFFSET;
	}

	/**
	 * Picks the Russian plural of "day" from the last two digits: 11 to 19 take the many form;
	 * otherwise a last digit of 1 takes the singular, 2 to 4 the few form, and the rest many. So
	 * 21 gives день, 23 gives дня, and 14 and 7 give дней.
	 */
	public String daysForValue(long value) {
		String one = "день";
		String few = "дня";
		String many = "дней";
		value = value % 100;
		long d = value % 10;
		if (value > 10 && value < 20) {
			return many;
		}
		if (d > 1 && d < 5) {
			return few;
		}
		if (d == 1) {
			return one;
		}
		return many;
	}

}
