/*
 * Shows one conference report as a header card above a tab host of per-report sub-fragments, and
 * handles favouriting and registration for that report. onCreateView reads report_id and
 * is_service from the arguments, looks the report up in the event info, builds the tabs through
 * createTabs, then wraps the report as a ViewableScheduleItem for the header pager. A favourite
 * tap goes through onFavoriteChangedHelper. For an item with no registration mode, it toggles
 * isFavorite locally and posts the favourites list. Otherwise it asks the server to add or delete
 * a registration and toggles isRegistered only when the server accepts. Context menu entries are
 * routed by handleContextMenuClick to tabs, found by their title strings, or to the calendar.
 * mIsService must be set before createTabs runs, because it suppresses the marks, notes and polls
 * tabs.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContentVisibility;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ListItemPagerAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ListeItmViewPager;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Every child tab receives the same report_id in its own bundle, copied from this fragment's
 * arguments.
 */
public class ReportTabFragment extends BaseItemFragment {

    private static int                  mItemName = R.string.report;
    private        boolean              mIsService;
    /**
     * One indicator slot per TABS constant, indexed by ordinal; slots for tabs that were not added
     * stay null, and customizeIndicators skips them.
     */
    private        TextView[]           mIndicators      = new TextView[TABS.values().length];
    private        ReportInfo           mReport;
    ListeItmViewPager      reportHeader;
    /**
     * The report as a schedule item, taken from the current programme when it is listed there and
     * otherwise converted from mReport.
     */
    ViewableScheduleItem   mReportItem;
    boolean has_materials;
    boolean has_votes;
    FragmentTabHost tabHost;

    /**
     * Ordinals index mIndicators, so adding or reordering constants changes both the array size
     * and the slot each tab writes into.
     */
    public enum TABS{
        description,
        experts ,
        marks ,
        materials ,
        notes ,
        polls
    }

    /**
     * Report screens are available only when the event's content visibility enables the programme
     * section.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getProgram();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_tab, null);

        // Bundle.getInt and getBoolean return 0 and false when a key is absent, so a missing
        // is_service means normal (non-service) mode.
        int report_id = getArguments().getInt("report_id");
        mIsService = getArguments().getBoolean("is_service");
        // mReport is used later (step_form, id, calendar fields) without a null check, so the id
        // must resolve to a known report.
        mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);

        tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // createTabs reads mIsService, so this call has to stay after mIsService is taken from the
        // arguments.
        createTabs(tabHost);
        reportHeader = new ListeItmViewPager(getActivity());
        boolean isPersonal = EventApplication.getInstance().getEventInfo().isPersonal(report_id);
        // if it's a plain report - convert it to viewable item
        mReportItem = getEventInfo().programsCurrent.findByReportId(mReport);
        if (mReportItem == null)
                        mReportItem = ViewableLists.reportToViewableScheduleItem(mReport, isPersonal);


        final ListeItmViewPager viewPagerContainer = (ListeItmViewPager) rootView.findViewById(R.id.viewPagerContainer);

        ListItemPagerAdapter listItemPagerAdapter =  new ListItemPagerAdapter(getActivity(), mReportItem, 1, false, mReportItem, 0);
        listItemPagerAdapter.setZeroPadding(true);
        listItemPagerAdapter.setNeedDate(true);
        listItemPagerAdapter.setLayout(R.layout.report_header_item);

        // The header pager holds only this report's card, built with the report_header_item
        // layout.
        viewPagerContainer.setAdapter(listItemPagerAdapter);
        viewPagerContainer.setCurrentItem(0);
        viewPagerContainer.setOffscreenPageLimit(0);

        // The tapped view's tag carries the item; the helper uses it to decide between favouriting
        // and registration.
        listItemPagerAdapter.setOnFavoriteChangeListener(new ProgramListAdapter.OnFavoriteChangeListener() {
            @Override
            public void onFavoriteChanged(ListItemPagerAdapter listItemPagerAdapter, View view) {
                onFavoriteChangedHelper(listItemPagerAdapter, view);
            }
        });

        // Opens PrmHistoryNoteFragment for this report on top of the sliding-menu content.
        View markComplete = rootView.findViewById(R.id.markComplete);
        markComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new PrmHistoryNoteFragment();
                SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
                Bundle args = new Bundle();
                args.putInt("report_id", mReport.id);
                fragment.setArguments(args);
                slidingMenuActivity.putContentOnTop(fragment);
            }
        });

        // The step-form entry appears only when the report carries a step_form; otherwise the
        // wrapper is hidden and no click handler is attached.
        if (null != mReport.step_form) {
            rootView.findViewById(R.id.lo_report_wrapper).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lo_report).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    listStepFormAnswers();
                }
            });
        } else {
            rootView.findViewById(R.id.lo_report_wrapper).setVisibility(View.GONE);
        }

        return rootView;
    }


    /**
     * Registerable items need a non-guest user and report registration enabled. In any mode other
     * than closed, a selected item asks for confirmation and posts delete, while an unselected one
     * posts add at once. In both cases isRegistered flips only in the success callback.
     */
    private void onFavoriteChangedHelper(final ListItemPagerAdapter listItemPagerAdapter, final View view) {
        // The view's tag must be a ViewableScheduleItem; any other tag type throws
        // ClassCastException here.
        ViewableScheduleItem item = (ViewableScheduleItem) view.getTag();

        // unavailable items are ignored
        if (!item.is_available)
            return;

        ConferenceInfo conferenceInfo = EventApplication.getInstance().getEventInfo();
        // produce favourites list for further saving
        final ArrayList<Integer> favouritesList = ProgramListAdapter.getFavouritesList( conferenceInfo.programsCurrent.mViewableSchedule, conferenceInfo.programsCurrent.mViewableSessions, item);
        final ViewableScheduleItem currentItem = item;
        // Assumes the host activity is a SlidingMenuActivity.
        final ApiService apiService = ((SlidingMenuActivity) getActivity()).getApiService();

        // if not registerable just mark as a favorite and post to the server
        if ( item.registration_mode == null || "none".equals(item.registration_mode) )
        {
            // Passing false toggles isFavorite, not isRegistered.
            applyItemToggle(item, view, listItemPagerAdapter, false);
            apiService.postPersonalReports(favouritesList, null, null);
            return;
        }

        // The offline warning is shown, but the flow still continues to the registration checks
        // below.
        if( NetworkUtil.getConnectivityStatus( getActivity() ) == NetworkUtil.TYPE_NOT_CONNECTED ) {
            AlertDialog alertDialog = ViewUtils.createToastDialog(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_LONG);
            alertDialog.show();
        }

        // Guests, and events with report registration switched off, get the login_or_register
        // message instead.
        if ( ! EventApplication.getInstance().getUserInfo().me.isGuest() && getEventInfo().contentVisibility.getReportRegistration()) {
                // In closed mode, nothing happens: no dialog and no request.
                if (!"closed".contentEquals(item.registration_mode)) {
                    // One non-cancelable spinner serves both branches, and every callback
                    // dismisses it, so it does not outlive the response.
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getActivity().getString(R.string.checking_quota));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);

                    // A selected item counts as registered here, so removing it goes through a
                    // confirmation dialog first.
                    if (item.isSelected()) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.sure_to_unregister);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        progressDialog.show();
                                        // The toggle runs only after the server accepts the
                                        // delete. On failure the server's message is shown, or
                                        // unregister_denied when the server sends none.
                                        apiService.postReportRegistration(currentItem, "delete",
                                                new ApiResponseRunnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                        applyItemToggle(currentItem, view, listItemPagerAdapter, true);
                                                    }
                                                },
                                                new ApiResponseRunnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                        String message = getApiMessage();
                                                        if (message == null)
                                                            message = getString(R.string.unregister_denied);
                                                        AlertDialog alertDialog = ViewUtils.createToastDialog(getActivity(), message, Toast.LENGTH_LONG);
                                                        alertDialog.show();
                                                    }
                                                }
                                        );
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {

                        // The add path has no confirmation. The spinner shows and the request goes
                        // out directly, and a failure without a server message falls back to
                        // quota_exceeded.
                        progressDialog.show();


                        apiService.postReportRegistration(currentItem, "add",
                                new ApiResponseRunnable() {
                                    @Override
                                    public void run() {
                                        applyItemToggle(currentItem, view, listItemPagerAdapter, true);
                                        progressDialog.dismiss();
                                    }
                                },
                                new ApiResponseRunnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        String message = getApiMessage();
                                        if (message == null)
                                            message = getString(R.string.quota_exceeded);
                                        AlertDialog alertDialog = ViewUtils.createToastDialog(getActivity(), message, Toast.LENGTH_LONG);
                                        alertDialog.show();
                                    }
                                }
                        );
                    }

                }
        } else {
            AlertDialog alertDialog = ViewUtils.createToastDialog(getActivity(), getString(R.string.login_or_register), Toast.LENGTH_LONG);
            alertDialog.show();
        }

    }


    /**
     * Flips exactly one flag, then redraws the card for that view. For example, isRegister=true on
     * an item with isRegistered=false leaves isRegistered=true and isFavorite unchanged.
     */
    private void applyItemToggle(ViewableScheduleItem item, View view, ListItemPagerAdapter listItemPagerAdapter, boolean isRegister) {
        if (isRegister)
            item.isRegistered = !item.isRegistered;
        else
            item.isFavorite = !item.isFavorite;
        listItemPagerAdapter.updateAdapter(view);
    }

    /**
     * Tab order is description, experts, statistics, then marks, materials, notes and polls when
     * allowed. has_materials and has_votes end up true only when their tab was actually added.
     */
    private void createTabs(FragmentTabHost tabHost) {

        // setup must come before any addTab. Tab content goes into android.R.id.tabcontent through
        // the child fragment manager, so the tab fragments belong to this fragment.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
        tabHost.getTabWidget().setDividerDrawable(R.drawable.divider_vertical);
        tabHost.getTabWidget().setDividerPadding(0);


        int report_id = getArguments().getInt("report_id");
        ContentVisibility visibility = EventApplication.getInstance().getEventInfo().contentVisibility;

        // Description is always added first, so mIndicators[0] is filled before it is read at the
        // end of this method.
        addTab(tabHost, ReportTabFragment.TABS.description.ordinal(), getActivity().getString(R.string.description), FragmentReportDescription.class, report_id);



        // The experts tab is added only when the event shows programme experts.
        if (!visibility.getProgramExperts()) {
        } else {
            addTab(tabHost, ReportTabFragment.TABS.experts.ordinal(), getActivity().getString(R.string.item_experts), FragmentReportExpertList.class, report_id);
        }
        // The statistics tab is added in every case, under the experts ordinal, so its indicator
        // takes the experts slot in mIndicators.
        addTab(tabHost, ReportTabFragment.TABS.experts.ordinal(), "Статистика", FragmentReportHistory.class, report_id);


        // The marks tab is left out in service mode as well as when marks are hidden.
        if (!visibility.getProgramMarks() || mIsService) {
        } else {
            addTab(tabHost, ReportTabFragment.TABS.marks.ordinal(), getActivity().getString(R.string.marks), FragmentReportGrades.class, report_id);
        }

        has_materials = getEventInfo().isPresentationAvailable(report_id);
        // The materials tab needs three things: programme materials visible, materials visible,
        // and a presentation for this report.
        if (visibility.getProgramMaterials() && visibility.getMaterials() && has_materials) {
            addTab(tabHost, ReportTabFragment.TABS.materials.ordinal(), getActivity().getString(R.string.materials), FragmentReportMaterials.class, report_id);
        } else {
            has_materials = false;
        }

        // Like marks, the notes tab is absent in service mode.
        if (!visibility.getProgramNotes() || mIsService) {
        } else {
            addTab(tabHost, ReportTabFragment.TABS.notes.ordinal(), getActivity().getString(R.string.item_notes), FragmentReportNotes.class, report_id);
        }


        has_votes = getEventInfo().pollAvailable(report_id);
        // The polls tab needs polls visible, non-service mode, and a poll for this report.
        if (visibility.getPolls() && !mIsService && has_votes) {
            addTab(tabHost, ReportTabFragment.TABS.polls.ordinal(), "Чек-лист", FragmentReportVotings.class, report_id);
        } else {
            has_votes = false;
        }



        // Initial indicator state is keyed by the description tab's tag, which is its title.
        customizeIndicators((String) mIndicators[0].getTag());
        TabWidget tw = tabHost.getTabWidget();
        // Any tab whose tag equals the item_votings string is hidden in the widget; addTab sets
        // each tag to the tab title.
        for (int i = 0; i < tw.getChildCount(); i++) {
            View v = tw.getChildTabViewAt(i);
            if (getString(R.string.item_votings).equals(v.getTag()))
                v.setVisibility(View.GONE);
        }

        // On each tab switch: indicators are refreshed, any views in the activity's top context
        // menu container are reset to semi_gray, and the report subheader is hidden.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                customizeIndicators(tabId);
                ViewGroup items = (ViewGroup) getActivity().findViewById(R.id.top_context_menu_container);
                if (items != null) {
                    for (int i = 0; i < items.getChildCount(); i++) {
                        View v = items.getChildAt(i);
                        v.setBackgroundColor(getResources().getColor(R.color.semi_gray));
                    }
                }
                getView().findViewById(R.id.report_tab_subheader).setVisibility(View.GONE);
            }
        });
    }

    /**
     * The tab spec tag, indicator text and indicator tag are all tabTitle, so tabs are found by
     * their visible title. A repeated tabId overwrites the earlier indicator in mIndicators.
     */
    private void addTab(FragmentTabHost tabHost, int tabId, String tabTitle, Class contentClass, int reportId) {
        Bundle bundle = new Bundle();
        bundle.putInt("report_id", reportId);
        TextView title = (TextView)View.inflate(getActivity(), R.layout.program_tab_auto, null);
        title.setText(tabTitle);
        title.setTag(tabTitle);
        mIndicators[tabId] = title;
        tabHost.addTab( tabHost.newTabSpec(tabTitle).setIndicator(title), contentClass, bundle);
    }

    private void customizeIndicators(String currentTabId) {
        for (TextView indicator : mIndicators) {
            if (indicator != null) {
                    if (indicator.getTag().equals(currentTabId)) {
                    } else  {
                    }
            }
        }
    }

    @Override
    public boolean hasContextMenu() {
        return false;
    }

    /**
     * Notes and add_to_calendar are always offered, and the votings entry only when materials and
     * polls are both available. For example, polls allowed but no presentation gives the two-item
     * menu.
     */
    @Override
    public MenuRecord[] getContextItems() {

        int report_id = getArguments().getInt("report_id");

        // These are the same three checks that gate the materials tab in createTabs.
        boolean has_materials = getEventInfo().isPresentationAvailable(report_id) && getEventInfo().contentVisibility.getProgramMaterials() && getEventInfo().contentVisibility.getMaterials();
        // As in createTabs, there is no polls tab in service mode or with polls hidden.
        boolean has_votings   = getEventInfo().pollAvailable(report_id) && getEventInfo().contentVisibility.getPolls() && !mIsService;

        if (has_materials && has_votings) {
            return new MenuRecord[]{
                    new MenuRecord(R.string.notes, R.drawable.ic_menu_notes_small),
                    new MenuRecord(R.string.item_votings, R.drawable.ic_menu_votings_small),
                    new MenuRecord(R.string.add_to_calendar,     R.drawable.ic_menu_program_small)};
        } else {
            return new MenuRecord[]{
                    new MenuRecord(R.string.notes,        R.drawable.ic_menu_notes_small),
                    new MenuRecord(R.string.add_to_calendar,     R.drawable.ic_menu_program_small)};
        }
    }

    /**
     * Menu ids map to tab titles: notes selects the tab tagged with the item_notes string, votings
     * the one tagged item_votings. add_to_calendar is the last case, and any other id only
     * refreshes the indicators.
     */
    @Override
    public void handleContextMenuClick(int titleId) {
        customizeIndicators(getString(titleId));

        switch (titleId) {
            case R.string.notes:
                tabHost.setCurrentTabByTag(getString(R.string.item_notes));
                break;
            case R.string.item_votings:
                tabHost.setCurrentTabByTag(getString(R.string.item_votings));
                break;
            case R.string.add_to_calendar:
                addToCalendar();
        }
    }

    /**
     * Sends an insert intent to the calendar app, prefilled with the report's start and end,
     * title, description and place; the user confirms the entry there.
     */
    void addToCalendar() {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mReport.getStartDate())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mReport.getEndDate())
                .putExtra(CalendarContract.Events.TITLE, mReport.title)
                .putExtra(CalendarContract.Events.DESCRIPTION, mReport.description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, mReport.place);
        getActivity().startActivity(intent);
    }


    /**
     * With no saved form answers, a new StepFormFragment opens; otherwise StepFormListFragment
     * lists the existing answers. Both receive this report's id.
     */
    void listStepFormAnswers() {
        Fragment fragment;
        SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
        Bundle args = new Bundle();
        args.putInt("report_id", mReport.id);
        if (getUserInfo().form_answers.size() == 0) {
            fragment = new StepFormFragment();
            fragment.setArguments(args);
            slidingMenuActivity.putContentOnTop(fragment);
        } else {
            fragment = new StepFormListFragment();
            fragment.setArguments(args);
            slidingMenuActivity.putContentOnTop(fragment);
        }
    }

}
