/*
 * Logs the user out as soon as the fragment starts: it wipes application data and the database,
 * stops the notification service, then relaunches the app. doRestart schedules the launcher
 * activity on an alarm and kills the current process. When that succeeds, nothing after it runs.
 * The fragment's own view is an empty placeholder.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.application.EventApplicationHelper;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.service.NotificationsService;

/**
 * Exit from the application: clears the application data and restarts it
 */
public class ExitFragment extends BaseItemFragment {

   static final String TAG = "SBE/ExitFragment";

   private static int mItemName = R.string.item_exit;
   private static int mItemIcon = R.drawable.ic_menu_placeholder;
   private static int mItemIconSmall = R.drawable.ic_menu_placeholder_small;

   /**
    * Always true, so the exit entry is offered for every event.
    */
   public static boolean isVisibleForUser() {
      return true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.slidingmenu_dummy, null);
   }

   @Override
   public void onStart() {
      super.onStart();

      // Clearing runs on every onStart and before the restart, so the relaunched process finds the
      // data already cleared.
      EventApplicationHelper.getInstance().clearApplicationData(true, false);
      DbHelper.clearEverything(getActivity());

      EventApplicationHelper.getInstance().stopService(NotificationsService.class);

      doRestart(getActivity());
   }

   /**
    * If the context, package manager or launch intent is missing, the method only logs. The
    * process keeps running with its data already cleared.
    */
   public static void doRestart(Context c) {
      try {
         if (c != null){
            PackageManager pm = c.getPackageManager();
            if (pm != null) {
               Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
               if (mStartActivity != null) {
                  mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  int mPendingIntentId = 223344;
                  // FLAG_CANCEL_CURRENT replaces any pending intent left under the same request
                  // code from an earlier exit.
                  PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                  AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
                  // The relaunch fires about 200 ms from now on the wall clock, after the kill
                  // below has taken effect.
                  mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
                  android.os.Process.killProcess(android.os.Process.myPid());
                  // Reached only if killProcess has not yet ended the process, and exits with
                  // status 10.
                  System.exit(10);
               } else {
                  Log.e(TAG, "Was not able to restart application, mStartActivity null");
               }
            } else {
               Log.e(TAG, "Was not able to restart application, PM null");
            }
         } else {
            Log.e(TAG, "Was not able to restart application, Context null");
         }
      } catch (Exception ex) {
         Log.e(TAG, "Was not able to restart application", ex);
      }
   }
}
