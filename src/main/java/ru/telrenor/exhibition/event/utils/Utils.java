package ru.telrenor.exhibition.event.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date parsing and formatting in the server's formats, plus stream copying.
 * Server strings: dates "yyyy-MM-dd", times "HH:mm", timestamps "yyyy-MM-dd HH:mm:ss" (news,
 * feedback, announces, chats, created_at), comment and note dates "yyyy-MM-dd HH:mm". They all
 * sort correctly as strings. Only the ...TZ parser reads them in the event's zone; the others use
 * the device's zone for both directions, so a string parsed and formatted again stays the same.
 */
public final class Utils {

    /** The event's zone: report times are local times there. */
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Moscow");

    static final String DATE_FORMAT = "yyyy-MM-dd";
    static final String TIME_FORMAT = "HH:mm";
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String DATE_TIME_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
    static final String HUMAN_DATE_FORMAT = "d MMMM yyyy";
    static final String HUMAN_DATE_TIME_FORMAT = "d MMMM yyyy, HH:mm";

    private Utils() {
    }

    /**
     * "yyyy-MM-dd HH:mm", read in DEFAULT_TIMEZONE. Null when the string does not parse.
     */
    public static Date parseDateTimeMinuteTZ(String dateAndTime) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_MINUTE_FORMAT);
        format.setTimeZone(DEFAULT_TIMEZONE);
        try {
            return format.parse(dateAndTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm" (comments, notes, report start). Throws when the string does not parse.
     */
    public static Date parseDateTimeMinute(String dateAndTime) throws ParseException {
        return new SimpleDateFormat(DATE_TIME_MINUTE_FORMAT).parse(dateAndTime);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" (news, feedback). Null when the string does not parse.
     */
    public static Date parseDateTime(String dateAndTime) {
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT).parse(dateAndTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "yyyy-MM-dd"; anything after the date, e.g. the time of a timestamp, is ignored. Null when
     * the string does not parse.
     */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd", the form of ReportInfo.date. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss", the inverse of parseDateTime. */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
    }

    /** The current time as "yyyy-MM-dd HH:mm:ss", comparable with the server's chat dates. */
    public static String formatCurrentTime() {
        return formatDateTime(new Date());
    }

    /** "HH:mm". */
    public static String formatTimeHHMM(Date date) {
        return new SimpleDateFormat(TIME_FORMAT).format(date);
    }

    /** Display date, e.g. "10 мая 2017" in the Russian locale. */
    public static String formatDateHumanEn(Date date) {
        return new SimpleDateFormat(HUMAN_DATE_FORMAT).format(date);
    }

    /**
     * Display date of a "yyyy-MM-dd" string or of a timestamp starting with one. A string that
     * does not parse is returned as it is.
     */
    public static String formatDateHumanEn(String date) {
        Date parsed = date == null ? null : parseDate(date);
        return parsed == null ? date : formatDateHumanEn(parsed);
    }

    /** Display date and time of comments and notes, e.g. "10 мая 2017, 14:30". */
    public static String formatEventDateTime(Date date) {
        return new SimpleDateFormat(HUMAN_DATE_TIME_FORMAT).format(date);
    }

    /**
     * Copies every byte of is into os. Neither stream is closed.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
