/*
 * A start section that is always listed and shows only the placeholder layout.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.gpr2017.R;

/** Start section, opened when the requested section can't be created */
public class StartFragment extends BaseItemFragment {

   private static int mItemName = R.string.item_start;

   public static boolean isVisibleForUser() {
      // Always listed, so it can serve as the fallback for any user.
      return true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.slidingmenu_dummy, null);
   }
}
