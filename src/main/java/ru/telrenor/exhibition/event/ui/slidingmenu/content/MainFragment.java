/*
 * Acts as a redirect. Once the fragment starts, it opens LandingActivity and finishes the hosting
 * activity. Its own view is an empty placeholder, and the entry is always visible.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.LandingActivity;

/** Main menu of application */
public class MainFragment extends BaseItemFragment {
	public static boolean isVisibleForUser(){return true;}
	private static int mItemName  = R.string.item_menu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.slidingmenu_dummy, null);
	}
	
	@Override
    public void onStart() {
	   super.onStart();
	   
	   Activity activity = getActivity(); 

	   // Finishing right after starting means back from LandingActivity does not return to the
	   // host activity.
	   activity.startActivity(new Intent(activity, LandingActivity.class));
	   activity.finish();
    }

}
