/*
 * Builds a FragmentTabHost with one ProgramFragment per TABS value, passing the tab's ordinal as
 * program_type. Each tab's tag is its localized title, which ties together the tab spec, the
 * indicator tag and handleContextMenuClick, which selects a tab by the title string of the clicked
 * item. Indicators are kept by ordinal in mIndicators and restyled whenever the current tab
 * changes.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.gpr2017.R;

/**
 * Hosts the two ProgramFragment tabs. The tab strip is hidden, so tabs change only from code: the
 * context menu, which also opens the category filter and the notification settings.
 */
public class ProgramTabFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_program;
	private static int mItemIcon = R.drawable.ic_menu_program;
    private static int mItemIconSmall = R.drawable.ic_menu_program_small;

    /**
     * Indexed by TABS ordinal, and its slots stay null until addTab fills them.
     */
    private TextView[] mIndicators = new TextView[TABS.values().length];

    private FragmentTabHost mTabHost;

	public static boolean isVisibleForUser() {
		// Visibility follows the event's content settings for the programme section.
		return getEventInfo().contentVisibility.getProgram();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_program_tab, container, false);
		FragmentTabHost tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		mTabHost = tabHost;
		createTabs(tabHost);
		return rootView;
	}
	
	private void createTabs(FragmentTabHost tabHost){
		// setup must come before addTab, and the tab content fragments live in this fragment's
		// child manager.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		tabHost.getTabWidget().setDividerDrawable(R.drawable.divider_vertical);
		tabHost.getTabWidget().setDividerPadding(0);
		addTab(tabHost, TABS.programs_all.ordinal(), getActivity().getString(R.string.programs_all), ProgramFragment.class);
		addTab(tabHost, TABS.programs_my.ordinal(), getActivity().getString(R.string.programs_my), ProgramFragment.class);
        // The change listener is installed only after the tabs are added, so the first tab's
        // styling is applied here directly.
        if (mIndicators[0] != null)
		    customizeIndicators((String) mIndicators[0].getTag());
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				customizeIndicators(tabId);
			}
		});
        tabHost.getTabWidget().setVisibility(View.GONE);
	}

	private void addTab(FragmentTabHost tabHost, int tabId, String tabTitle, Class clss) {
        Bundle args = new Bundle();
        args.putInt("program_type", tabId);

        TextView indicator = (TextView) View.inflate(getActivity(), R.layout.program_tab, null);
        indicator.setText(tabTitle);
        // The title doubles as the tab tag that customizeIndicators compares with the tabId it
        // gets, so tab titles must differ.
        indicator.setTag(tabTitle);
        mIndicators[tabId] = indicator;
        tabHost.addTab(tabHost.newTabSpec(tabTitle).setIndicator(indicator),clss, args);
    }

    private void customizeIndicators(String currentTabId) {
        for (TextView indicator : mIndicators) {
            if (indicator == null) {
                continue;
            }
            if (indicator.getTag().equals(currentTabId)) {
                // The current tab's indicator gets TypefaceGetter style 3, and the others get
                // style 2.
                indicator.setTypeface(TypefaceGetter.getTypeface(getActivity(), 3));
            } else {
                indicator.setTypeface(TypefaceGetter.getTypeface(getActivity(), 2));
            }
        }
    }

	public enum TABS {
		programs_all, programs_my
	}

	@Override
	public View getTopRightView(Activity activity) {
		return null;
	}

	@Override
	public boolean hasContextMenu() {
		return true;
	}

	@Override
	public MenuRecord[] getContextItems() {
		// The switch in handleContextMenuClick uses the same title resource ids, so the two lists
		// must stay in step.
		return new MenuRecord[]{
				new MenuRecord(R.string.programs_all, R.drawable.ic_menu_program_small),
				new MenuRecord(R.string.programs_my, R.drawable.ic_menu_program_small),
				new MenuRecord(R.string.categories, R.drawable.ic_menu_program_small),
				new MenuRecord(R.string.item_notifications, R.drawable.ic_menu_help_small)};
	}

	@Override
	public void handleContextMenuClick(int titleResId) {
		switch (titleResId) {
			case R.string.programs_all:
			case R.string.programs_my:
				// Tab titles are the tab ids.
				mTabHost.setCurrentTabByTag(getString(titleResId));
				break;
			case R.string.categories:
				((ProgramFragment) getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag())).showCategoriesFilter();
				break;
			case R.string.item_notifications:
				// Puts a fresh NotificationSettingsFragment above the current content.
				SlidingMenuActivity.getSlidingMenuActivity(getActivity()).putContentOnTop(new NotificationSettingsFragment());
				break;
		}
	}
}
