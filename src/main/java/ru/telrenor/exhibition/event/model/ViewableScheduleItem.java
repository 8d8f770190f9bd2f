package ru.telrenor.exhibition.event.model;

/**
 * A row of the program list: a report, or a session that groups reports shown under it as
 * subitems. The flags are kept on the device and are not mapped from JSON.
 */
public class ViewableScheduleItem extends ReportInfo {

    /**
     * Reminder before the start. The order is that of the reminder radio buttons.
     */
    public enum Reminding {
        r_no, r_15, r_30, r_60
    }

    public Reminding remind = Reminding.r_no;

    public boolean isSession = false;
    public boolean isSubitem = false;
    public boolean isOpened = false;

    public boolean isFavorite = false;
    public boolean isRegistered = false;

    public ViewableScheduleItem() {
    }

    public ViewableScheduleItem(String jsonString) {
        super(jsonString);
    }

    /**
     * Shares the report's lists and objects rather than copying them.
     */
    public ViewableScheduleItem(ReportInfo report) {
        programPosition = report.programPosition;
        programTitle = report.programTitle;
        category_id = report.category_id;
        category = report.category;
        session_id = report.session_id;
        step_form = report.step_form;
        is_service = report.is_service;
        start_time = report.start_time;
        end_time = report.end_time;
        date = report.date;
        place = report.place;
        workgroups = report.workgroups;
        is_available = report.is_available;
        title = report.title;
        description = report.description;
        moderators = report.moderators;
        presentation = report.presentation;
        speaker_info = report.speaker_info;
        id = report.id;
        hide_time = report.hide_time;
        registration_mode = report.registration_mode;
        quota = report.quota;
        remaining_quota = report.remaining_quota;
        hide_quota = report.hide_quota;
        my_mark = report.my_mark;
        slotStart = report.slotStart;
    }

    /**
     * In my program: registered for a report with registration, favourite otherwise.
     */
    public boolean isSelected() {
        if (registration_mode == null || "none".equals(registration_mode)) {
            return isFavorite;
        }
        return isRegistered;
    }

    /**
     * Option 0 (no reminder) is always available; 1..3 (15, 30, 60 minutes) only while that
     * moment is still ahead.
     */
    public boolean reminderAvailable(int option) {
        if (option <= 0) {
            return true;
        }
        int[] minutes = {0, 15, 30, 60};
        if (option >= minutes.length) {
            return false;
        }
        return getStartDate() - minutes[option] * 60 * 1000L > System.currentTimeMillis();
    }
}
