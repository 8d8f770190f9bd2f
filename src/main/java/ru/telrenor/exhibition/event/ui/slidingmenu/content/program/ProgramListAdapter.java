package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.alerts.MyScheduledReceiver;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Rows of the program for one date. Each row is a pager of its item: the reminder choice, then
 * the item itself. A session shows its reports while it is opened; "My schedule" shows only the
 * chosen reports, under their sessions.
 */
public class ProgramListAdapter extends BaseAdapter implements Filterable {

    public interface OnSubitemsListener {
        void onOpenSubitems(View view);
        void onCloseSubitems(View view);
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public interface OnReminderChangeListener {
        void onReminderChanged(View view);
    }

    public interface OnFavoriteChangeListener {
        void onFavoriteChanged(ListItemPagerAdapter listItemPagerAdapter, View view);
    }

    public enum Direction {
        NEAREST, NEAREST_PREVIOUS, NEAREST_NEXT
    }

    /**
     * The date a new adapter starts from; null means today.
     */
    public static Date date;

    /**
     * Chosen category ids, shared by every adapter; null, empty or holding 0 means all.
     */
    public static Set<Integer> categoriesFilter;

    private final ProgramFragment mOwner;
    private final boolean mFromFavourites;
    private ArrayList<ViewableScheduleItem> mSchedule;
    private ArrayList<ViewableScheduleItem> mItems = new ArrayList<ViewableScheduleItem>();
    private Date mCurrentDate;

    public ProgramListAdapter(ProgramFragment owner, ProgramTabFragment.TABS type) {
        mOwner = owner;
        mFromFavourites = (type == ProgramTabFragment.TABS.programs_my);
        mCurrentDate = (date != null) ? date : Utils.parseDate(Utils.formatDate(new Date()));
        onDataUpdated();
    }

    /**
     * Takes the rows of the current program again; the filter then rebuilds the list.
     */
    public void onDataUpdated() {
        mSchedule = EventApplication.getInstance().getEventInfo().programsCurrent.mViewableSchedule;
    }

    public Date getCurrentDate() {
        return mCurrentDate;
    }

    public void setCurrentDate(Date date) {
        mCurrentDate = date;
    }

    /**
     * Among the dates of the program: the one nearest to from, or the nearest before or after
     * it. from is returned when there is none.
     */
    public Date getNearestDate(Date from, Direction direction) {
        TreeSet<Date> dates = new TreeSet<Date>();
        for (ViewableScheduleItem item : mSchedule) {
            Date d = Utils.parseDate(item.date);
            if (d != null)
                dates.add(d);
        }
        Date found;
        switch (direction) {
            case NEAREST_PREVIOUS:
                found = dates.lower(from);
                break;
            case NEAREST_NEXT:
                found = dates.higher(from);
                break;
            default:
                Date before = dates.floor(from);
                Date after = dates.ceiling(from);
                if (before == null || after == null)
                    found = (before == null) ? after : before;
                else
                    found = (from.getTime() - before.getTime() <= after.getTime() - from.getTime()) ? before : after;
        }
        return (found == null) ? from : found;
    }

    public void setCategoriesFilter(Set<Integer> ids) {
        categoriesFilter = new HashSet<Integer>(ids);
        notifyDataSetChanged();
    }

    private static boolean categoryShown(ViewableScheduleItem item) {
        return categoriesFilter == null || categoriesFilter.isEmpty() || categoriesFilter.contains(0)
                || categoriesFilter.contains(item.category_id);
    }

    /**
     * The constraint is the date as Utils.formatDate gives it.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String day = String.valueOf(constraint);
                ArrayList<ViewableScheduleItem> filtered = new ArrayList<ViewableScheduleItem>();
                ViewableScheduleItem session = null;
                boolean sessionListed = false;
                for (ViewableScheduleItem item : mSchedule) {
                    boolean shown = day.equals(item.date) && categoryShown(item);
                    if (item.isSession) {
                        session = item;
                        // In "My schedule" a session is listed only above its chosen reports.
                        sessionListed = shown && !mFromFavourites;
                        if (sessionListed)
                            filtered.add(item);
                        continue;
                    }
                    if (mFromFavourites) {
                        shown = shown && item.isSelected();
                        if (shown && item.isSubitem && !sessionListed) {
                            filtered.add(session);
                            sessionListed = true;
                        }
                    } else if (item.isSubitem) {
                        shown = shown && sessionListed && session.isOpened;
                    }
                    if (shown)
                        filtered.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mItems = (ArrayList<ViewableScheduleItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private void refilter() {
        getFilter().filter(Utils.formatDate(mCurrentDate));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ViewableScheduleItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewableScheduleItem item = getItem(position);
        ListeItmViewPager pager = new ListeItmViewPager(mOwner.getActivity());
        // Two pages: the reminder choice, then the item, which is shown first.
        ListItemPagerAdapter adapter = new ListItemPagerAdapter(mOwner.getActivity(), item, 2, mFromFavourites,
                position > 0 ? getItem(position - 1) : null, position + 1);
        adapter.setOnItemClickListener(mOnItemClickListener);
        adapter.setOnSubitemsListener(mOnSubitemsListener);
        adapter.setOnReminderChangeListener(mOnReminderChangeListener);
        adapter.setOnFavoriteChangeListener(mOnFavoriteChangeListener);
        pager.setAdapter(adapter);
        pager.setCurrentItem(1);
        return pager;
    }

    private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view) {
            ViewableScheduleItem item = (ViewableScheduleItem) view.getTag();
            Bundle args = new Bundle();
            args.putInt("report_id", item.id);
            args.putBoolean("is_service", item.is_service);
            Fragment fragment = new ReportTabFragment();
            fragment.setArguments(args);
            SlidingMenuActivity.getSlidingMenuActivity(mOwner.getActivity()).putContentOnTop(fragment);
        }
    };

    private final OnSubitemsListener mOnSubitemsListener = new OnSubitemsListener() {
        @Override
        public void onOpenSubitems(View view) {
            ((ViewableScheduleItem) view.getTag()).isOpened = true;
            refilter();
        }

        @Override
        public void onCloseSubitems(View view) {
            ((ViewableScheduleItem) view.getTag()).isOpened = false;
            refilter();
        }
    };

    private final OnReminderChangeListener mOnReminderChangeListener = new OnReminderChangeListener() {
        @Override
        public void onReminderChanged(View view) {
            MyScheduledReceiver.setReminder(mOwner.getActivity(), (ViewableScheduleItem) view.getTag());
        }
    };

    /**
     * A report without registration is added to or dropped from the favourites, which are then
     * posted; a report with registration is registered, or unregistered after a confirmation,
     * within the quota the server keeps.
     */
    private final OnFavoriteChangeListener mOnFavoriteChangeListener = new OnFavoriteChangeListener() {
        @Override
        public void onFavoriteChanged(final ListItemPagerAdapter listItemPagerAdapter, final View view) {
            final ViewableScheduleItem item = (ViewableScheduleItem) view.getTag();
            final Activity activity = mOwner.getActivity();
            if (!item.is_available)
                return;
            final ApiService apiService = EventApplication.getInstance().getApiService();

            if (item.registration_mode == null || "none".equals(item.registration_mode)) {
                ArrayList<ViewableScheduleItem> schedule = EventApplication.getInstance().getEventInfo().programsCurrent.mViewableSchedule;
                ArrayList<ViewableScheduleItem> sessions = EventApplication.getInstance().getEventInfo().programsCurrent.mViewableSessions;
                ArrayList<Integer> favourites = getFavouritesList(schedule, sessions, item);
                applyItemToggle(item, view, listItemPagerAdapter, false);
                apiService.postPersonalReports(favourites, null, null);
                return;
            }

            if (NetworkUtil.getConnectivityStatus(activity) == NetworkUtil.TYPE_NOT_CONNECTED)
                ViewUtils.createToastDialog(activity, activity.getString(R.string.no_network_connection), Toast.LENGTH_LONG).show();

            if (EventApplication.getInstance().getUserInfo().me.isGuest()
                    || !EventApplication.getInstance().getEventInfo().contentVisibility.getReportRegistration()) {
                ViewUtils.createToastDialog(activity, activity.getString(R.string.login_or_register), Toast.LENGTH_LONG).show();
                return;
            }
            if ("closed".equals(item.registration_mode))
                return;

            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(activity.getString(R.string.checking_quota));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            final String mode = item.isSelected() ? "delete" : "add";
            final int refusal = item.isSelected() ? R.string.unregister_denied : R.string.quota_exceeded;
            final Runnable register = new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                    apiService.postReportRegistration(item, mode, new ApiResponseRunnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            applyItemToggle(item, view, listItemPagerAdapter, true);
                        }
                    }, new ApiResponseRunnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            String message = getApiMessage();
                            if (message == null)
                                message = activity.getString(refusal);
                            ViewUtils.createToastDialog(activity, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
            if (!item.isSelected()) {
                register.run();
                return;
            }
            new AlertDialog.Builder(activity).setMessage(R.string.sure_to_unregister).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            register.run();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    };

    /**
     * Flips isRegistered or isFavorite, marks the sessions anew and redraws the row; "My
     * schedule" is rebuilt, as the item may leave it.
     */
    private void applyItemToggle(ViewableScheduleItem item, View view, ListItemPagerAdapter listItemPagerAdapter, boolean isRegister) {
        if (isRegister)
            item.isRegistered = !item.isRegistered;
        else
            item.isFavorite = !item.isFavorite;
        EventApplication.getInstance().getEventInfo().programsCurrent.markSessions();
        listItemPagerAdapter.updateAdapter(view);
        if (mFromFavourites)
            refilter();
    }

    /**
     * Ids of the favourite reports of the program as they will be once item's mark is flipped.
     */
    public static ArrayList<Integer> getFavouritesList(ArrayList<ViewableScheduleItem> schedule,
                                                       ArrayList<ViewableScheduleItem> sessions,
                                                       ViewableScheduleItem item) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (ViewableScheduleItem row : schedule) {
            if (row.isSession || row.id == item.id || !row.isFavorite || ids.contains(row.id))
                continue;
            ids.add(row.id);
        }
        if (!item.isFavorite)
            ids.add(item.id);
        return ids;
    }
}
