/*
 * Refresh section with a placeholder view: each time the fragment starts, it runs a new
 * ReloadDataTask bound to the hosting activity, and the section is always listed.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.ReloadDataTask;
import ru.telrenor.mea.gpr2017.R;

/**
 * Refresh: loads the user and the conference from the server again
 */
public class RefreshFragment extends BaseItemFragment {

   private static int mItemName = R.string.item_refresh;
   private static int mItemIcon = R.drawable.ic_menu_placeholder;
   private static int mItemIconSmall = R.drawable.ic_menu_placeholder_small;

   public static boolean isVisibleForUser() {
      return true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // An empty placeholder layout, since this section has nothing to show on its own.
      return inflater.inflate(R.layout.slidingmenu_dummy, null);
   }

   @Override
   public void onStart() {
      super.onStart();

      // Runs in onStart, not in onCreateView, so the reload happens every time the section starts,
      // with a new task each time.
      new ReloadDataTask(getActivity()).execute();
   }
}
