package ru.telrenor.exhibition.event.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The program as the list shows it. mViewableSchedule holds the rows in order of date and start
 * time: reports outside sessions and session rows (isSession), each session row followed by its
 * reports (isSubitem, shown while the session isOpened). mViewableSessions holds the session rows
 * alone.
 */
public class ViewableLists {

    public interface ScheduleUpdateNotifier {
        void onDataUpdated();
    }

    public ArrayList<ViewableScheduleItem> mViewableSchedule = new ArrayList<>();
    public ArrayList<ViewableScheduleItem> mViewableSessions = new ArrayList<>();

    private ScheduleUpdateNotifier mNotifier = null;

    /**
     * sessionsOpened is the initial isOpened of the session rows.
     */
    public ViewableLists(ArrayList<ReportInfo> schedule, ArrayList<ReportInfo> sessions, boolean sessionsOpened, Context context) {
        HashMap<Integer, ArrayList<ViewableScheduleItem>> subitems = new HashMap<>();
        ArrayList<ViewableScheduleItem> rows = new ArrayList<>();

        if (sessions != null) {
            for (ReportInfo session : sessions) {
                ViewableScheduleItem item = new ViewableScheduleItem(session);
                item.isSession = true;
                item.isOpened = sessionsOpened;
                subitems.put(item.id, new ArrayList<ViewableScheduleItem>());
                rows.add(item);
                mViewableSessions.add(item);
            }
        }

        for (ReportInfo report : schedule) {
            ViewableScheduleItem item = new ViewableScheduleItem(report);
            ArrayList<ViewableScheduleItem> group = subitems.get(report.session_id);
            if (report.session_id != 0 && group != null) {
                item.isSubitem = true;
                group.add(item);
            } else {
                rows.add(item);
            }
        }

        // Stable sort: rows at the same time keep the server's order, sessions first.
        Comparator<ReportInfo> byTime = new Comparator<ReportInfo>() {
            @Override
            public int compare(ReportInfo lhs, ReportInfo rhs) {
                int result = String.valueOf(lhs.date).compareTo(String.valueOf(rhs.date));
                if (result == 0) {
                    result = String.valueOf(lhs.start_time).compareTo(String.valueOf(rhs.start_time));
                }
                return result;
            }
        };
        Collections.sort(rows, byTime);

        for (ViewableScheduleItem row : rows) {
            mViewableSchedule.add(row);
            if (row.isSession) {
                ArrayList<ViewableScheduleItem> group = subitems.get(row.id);
                Collections.sort(group, byTime);
                mViewableSchedule.addAll(group);
            }
        }
    }

    public void setScheduleUpdateNotifier(ScheduleUpdateNotifier notifier) {
        mNotifier = notifier;
    }

    /**
     * Takes over the rows of next. Each row keeps the reminder, the open state and the marks of
     * the row it replaces, until the marks are set again. The notifier is told afterwards.
     */
    public void replaceWith(ViewableLists next) {
        HashMap<Integer, ViewableScheduleItem> oldReports = new HashMap<>();
        HashMap<Integer, ViewableScheduleItem> oldSessions = new HashMap<>();
        for (ViewableScheduleItem item : mViewableSchedule) {
            (item.isSession ? oldSessions : oldReports).put(item.id, item);
        }
        for (ViewableScheduleItem item : next.mViewableSchedule) {
            ViewableScheduleItem old = (item.isSession ? oldSessions : oldReports).get(item.id);
            if (old != null) {
                item.remind = old.remind;
                item.isOpened = old.isOpened;
                item.isFavorite = old.isFavorite;
                item.isRegistered = old.isRegistered;
            }
        }

        mViewableSchedule = next.mViewableSchedule;
        mViewableSessions = next.mViewableSessions;

        ScheduleUpdateNotifier notifier = mNotifier;
        if (notifier != null) {
            notifier.onDataUpdated();
        }
    }

    /**
     * Marks as favourite the reports found in the program with this id (-1 holds the favourites),
     * and clears the mark on the others. A session counts as chosen when one of its reports is.
     */
    public void setFavouriteStatusAs(ArrayList<ProgramInfo> programs, int programId) {
        HashSet<Integer> ids = reportIds(programs, programId);
        for (ViewableScheduleItem item : mViewableSchedule) {
            if (!item.isSession) {
                item.isFavorite = ids.contains(item.id);
            }
        }
        markSessions();
    }

    /**
     * Marks as registered the reports found in the program with this id (-2 holds the
     * registrations), and clears the mark on the others.
     */
    public void setRegisteredStatusAs(ArrayList<ProgramInfo> programs, int programId) {
        HashSet<Integer> ids = reportIds(programs, programId);
        for (ViewableScheduleItem item : mViewableSchedule) {
            if (!item.isSession) {
                item.isRegistered = ids.contains(item.id);
            }
        }
        markSessions();
    }

    /**
     * The report row for this report, or null when the list has none.
     */
    public ViewableScheduleItem findByReportId(ReportInfo report) {
        for (ViewableScheduleItem item : mViewableSchedule) {
            if (!item.isSession && item.id == report.id) {
                return item;
            }
        }
        return null;
    }

    /**
     * A row for a report outside the list; isPersonal marks it as favourite.
     */
    public static ViewableScheduleItem reportToViewableScheduleItem(ReportInfo report, boolean isPersonal) {
        ViewableScheduleItem item = new ViewableScheduleItem(report);
        item.isFavorite = isPersonal;
        return item;
    }

    private static HashSet<Integer> reportIds(ArrayList<ProgramInfo> programs, int programId) {
        HashSet<Integer> ids = new HashSet<>();
        if (programs != null) {
            for (ProgramInfo program : programs) {
                if (program.id == programId && program.schedule != null) {
                    for (ReportInfo report : program.schedule) {
                        ids.add(report.id);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * A session counts as chosen when one of its reports is.
     */
    public void markSessions() {
        ArrayList<ViewableScheduleItem> schedule = mViewableSchedule;
        for (ViewableScheduleItem session : mViewableSessions) {
            boolean chosen = false;
            for (ViewableScheduleItem item : schedule) {
                if (item.isSubitem && item.session_id == session.id && item.isSelected()) {
                    chosen = true;
                    break;
                }
            }
            session.isFavorite = chosen;
        }
    }
}
