package ru.telrenor.exhibition.event.ui.alerts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.mea.gpr2017.R;

/**
 * Report reminders. setReminder sets (or cancels) an alarm for the report's start minus the
 * chosen period; when it fires this receiver posts a notification that opens the report.
 */
public class MyScheduledReceiver extends BroadcastReceiver {

    private static final String REPORT_ID = "report_id";
    private static final String TEXT = "text";

    @Override
    public void onReceive(Context context, Intent intent) {
        int reportId = intent.getIntExtra(REPORT_ID, 0);
        String text = intent.getStringExtra(TEXT);
        Log.d("SBE/Reminder", "Report:" + reportId);

        // Opens the report the way a notification URL does; a service report opens its date.
        Intent openIntent = new Intent();
        openIntent.setClassName("ru.telrenor.mea.gpr2017", "ru.telrenor.mea.gpr2017.ui.SlidingMenuActivity");
        openIntent.putExtra("start_specific_fragment", "ByUrl");
        openIntent.putExtra("url", "report/" + reportId);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, reportId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_tray_notification)
                .setContentTitle(context.getString(R.string.report_reminder))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text).setContentIntent(contentIntent).build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // One notification per report: a later reminder of the same report replaces it.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(reportId, n);
    }

    /**
     * Schedules the reminder chosen in item.remind; r_no cancels the report's pending one.
     */
    public static void setReminder(Context context, ViewableScheduleItem item) {
        Intent intent = new Intent(context, ru.telrenor.mea.gpr2017.service.MyScheduledReceiver.class);
        intent.putExtra(REPORT_ID, item.id);
        intent.putExtra(TEXT, item.titleForReminder());
        // One alarm per report: the request code is the report id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int minutes;
        switch (item.remind) {
            case r_15: minutes = 15; break;
            case r_30: minutes = 30; break;
            case r_60: minutes = 60; break;
            default:
                alarmManager.cancel(pendingIntent);
                return;
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, item.getStartDate() - minutes * 60 * 1000L, pendingIntent);
    }
}
