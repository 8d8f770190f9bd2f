/*
 * Routes incoming broadcasts by type. An update broadcast clears the cached event info and
 * restarts data loading. Every other type goes to notification handling. There the message is
 * moved to the head of the shared MessageHolder queue, then the current activity and the mode
 * extra decide what happens: a popup is shown, the menu is refreshed, the intent is handed to the
 * landing screen, or the sliding menu screen is started. Intents with START_ACTIVITY false only
 * poll the holder.
 */
package ru.telrenor.exhibition.event.service.Notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.ui.base.ForegroundCheckInterface;
import ru.telrenor.exhibition.event.ui.dataload.DataLoadActivity;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;

public class MessageBroadcastReceiver extends BroadcastReceiver {

	public static final String BROADCAST_TYPE_NOTIFICATION = "broadcast_type_notification";
	public static final String BROADCAST_TYPE_ACTIVITY = "broadcast_type_activity";
	public static final String START_ACTIVITY = "start_activity";
	public static final String BROADCAST_TYPE = "broadcast_type";
	public static final String BROADCAST_TYPE_UPDATE = "broadcast_type_update";
	public static final String MESSAGE_ID = "message_id";

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		Log.d( ArgumentNames.TAG , "AlertBroadcastReceiver");
		// Missing extras fall back to message id 0 and START_ACTIVITY true, and a missing type
		// counts as a notification, so a bare intent is handled like a tapped notification.
		int messageIdExtra = intent.getIntExtra(MESSAGE_ID, 0);
		boolean startActivity = intent.getBooleanExtra(START_ACTIVITY, true);
		
		String broadcastType = intent.hasExtra(BROADCAST_TYPE) ? intent
				.getStringExtra(BROADCAST_TYPE) : BROADCAST_TYPE_NOTIFICATION;

		if (broadcastType.equals(BROADCAST_TYPE_UPDATE)) {
			updateHelper(context);
		} else {
			notificationHelper(context, intent, messageIdExtra, startActivity);
		}
	}

	/* update received */
	private void updateHelper(Context context) {
		// Clearing the cached event info before starting DataLoadActivity makes the app load event
		// data again; NEW_TASK is required because a receiver's context is not an activity.
		EventApplication.getInstance().setEventInfo(null);
		Intent loadIntent = new Intent(context, DataLoadActivity.class);
		loadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(loadIntent);
	}

	/* notification received */
	private void notificationHelper(Context context, Intent intent,
			int messageIdExtra, boolean startActivity) {
		boolean needLauncher = true;
		boolean isFore = false;
		// Every notification-path intent moves its message to the head first; intents with
		// START_ACTIVITY false then poll the holder instead of showing anything.
		MessageHolder.getInstance().moveToHead(messageIdExtra);
		Log.d("SBE/Broad/Intent",intent.toUri(0));
		if (startActivity) {
			final Activity currentActivity = EventApplication.getInstance()
					.getCurrentActivity();
			String mode = intent.getExtras().getString("mode");
			Log.d("SBE/BroadCast" , "Act:" + currentActivity);
			String broadcastType = intent.hasExtra(BROADCAST_TYPE) ? intent
					.getStringExtra(BROADCAST_TYPE): BROADCAST_TYPE_NOTIFICATION;
			// Only BROADCAST_TYPE_NOTIFICATION counts as a tapped notification; activity-type
			// broadcasts leave needLauncher false.
			boolean notificationMode = BROADCAST_TYPE_NOTIFICATION.equals(broadcastType);
			if (currentActivity != null) {
				if (currentActivity instanceof ForegroundCheckInterface) {
					isFore = ((ForegroundCheckInterface) currentActivity)
							.isForeground();
				}
			}
			// the launcher is only needed for a tapped notification while the app is in the background
			if (!notificationMode || isFore) {
				// needLauncher thus equals notificationMode && !isFore; since it is false whenever
				// isFore is true, startSlidingMenuActivity starts at most one activity per call.
				needLauncher = false;
			}
			// With no tracked activity isFore stays false, so the sliding menu starts only through
			// the launcher path and only for a notification-type intent.
			if (currentActivity == null){
				startSlidingMenuActivity(context,
						intent.getExtras(), needLauncher, false);
				Log.d("SBE/Broad" , "startSlidingMenuActivity(context, intent.getExtras(), needLauncher, false)");
			}else if (currentActivity instanceof LandingActivity
					&& mode.equals("popup")) {
				Log.d("SBE/Broad" , "startSlidingMenuActivity(context, intent.getExtras(), needLauncher, isFore);");
				startSlidingMenuActivity(context,
						intent.getExtras(), needLauncher, isFore);
			} else if (currentActivity instanceof SlidingMenuActivity
					&& mode.equals("popup")) {
				Log.d("SBE/Broad" , "((SlidingMenuActivity) currentActivity).showPopup(intent.getExtras(), false);");
				((SlidingMenuActivity) currentActivity)
						.showPopup(intent.getExtras(),false);
				// After a popup on a sliding menu that is not in the foreground, the sliding menu
				// is started so it comes forward, but only when needLauncher is set.
				if (!isFore) {
					startSlidingMenuActivity(context,
							intent.getExtras(), needLauncher, false);
				}
			} else if (currentActivity instanceof LandingActivity
					&& mode.equals("silent")) {
				((LandingActivity) currentActivity).notificationIntent(intent);
			} else if (currentActivity instanceof SlidingMenuActivity
					&& mode.equals("silent")) {
				Log.d("SBE/Broad" , "((SlidingMenuActivity) currentActivity).updateMenu(intent.getExtras());");
				((SlidingMenuActivity) currentActivity).updateMenu(intent
						.getExtras());
			} else {
				Log.d("SBE/BroadcastReceiver", "Mode:"+mode+":"+startActivity);
			}
		} else {
			// START_ACTIVITY false, as on a dismissed notification, takes the message out of the
			// holder instead of showing anything.
			MessageHolder.getInstance().pollMessage();
		}
	}

	private void startSlidingMenuActivity(Context context, Bundle params,
			boolean needLauncher, boolean isFore) {
		Intent activityIntent = new Intent();
		// The target component is given by package and class name strings; ignoreDupes false is
		// added to the passed extras before they are copied into the intent.
		activityIntent.setClassName("ru.telrenor.mea.gpr2017",
				"ru.telrenor.mea.gpr2017.ui.SlidingMenuActivity");
		params.putBoolean("ignoreDupes", false);
		activityIntent.putExtras(params);
		// The launcher path starts from the application context and adds SINGLE_TOP, so an
		// existing top instance receives the intent instead of a new one being created.
		if (needLauncher) {
			activityIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			context.getApplicationContext().startActivity(activityIntent);
		}
		// The foreground path starts from the given context without SINGLE_TOP; callers in this
		// receiver never pass both flags true.
		if (isFore) {
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(activityIntent);
		}
	}

}
