package ru.telrenor.exhibition.event.model;

/**
 * The user's own note on a report, kept in the local database.
 */
public class ReportNote {
    public int id;
    public int report_id;
    public String title;
    public String body;
    public String date;

    public ReportNote() {
    }
}
