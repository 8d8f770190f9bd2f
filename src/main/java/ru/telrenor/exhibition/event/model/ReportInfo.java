/*
 * Holds one program item of an event schedule: its times, date, place, category, speakers,
 * presentations, workgroups and registration and quota settings, mapped through Jackson. Helper
 * methods build display strings and turn the date plus a start or end time into a Date or epoch
 * milliseconds. They also place the item in a two-hour slot counted from the start hour given to
 * setSlotStart, and derive colors from the category. The parsing helpers join date, one space and
 * a time, so both fields must be set before those helpers are called.
 */
package ru.telrenor.exhibition.event.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.telrenor.exhibition.event.utils.Utils;

public class ReportInfo extends BaseModel {

    public ReportInfo(String jsonString) {
        super(jsonString);
    }

    public int programPosition;
    public String programTitle;

    @JsonProperty
    public int category_id;

    @JsonProperty
    public CategoryInfo category;

    @JsonProperty
    public int session_id;

    @JsonProperty
    public StepForm step_form;

    @JsonProperty("is_service")
    public boolean is_service;

    @JsonProperty("start_time")
    public String start_time;

    @JsonProperty("end_time")
    public String end_time;

    @JsonProperty("date")
    public String date;

    @JsonProperty("place")
    public String place;

    @JsonProperty
    public String[] workgroups;

    @JsonProperty("is_available")
    public boolean is_available;

    @JsonProperty("title")
    public String title;

    @JsonProperty("description")
    public String description;

    @JsonProperty("moderators")
    public ArrayList<ContactInfo> moderators;

    @JsonProperty("presentation")
    public ArrayList<PresentationInfo> presentation;

    @JsonProperty("speaker_info")
    public ArrayList<ContactInfo> speaker_info;

    @JsonProperty("id")
    public int id;

    @JsonProperty("hide_time")
    public boolean hide_time = false;

    @JsonProperty("registration_mode")
    public String registration_mode = "none";

    @JsonProperty("quota")
    public int quota = -1;

    @JsonProperty("remaining_quota")
    public int remaining_quota = 0;

    @JsonProperty("hide_quota")
    public boolean hide_quota = false;

    @JsonProperty
    public int my_mark = -1;

    public String getFullDate()
    {
        return start_time + "-" + end_time + " | " + Utils.formatDateHumanEn(date);
    }

    public String getTimeInterval()
    {
        return start_time + "-" + end_time;
    }

    /**
     * Starts from the presentation title and adds " (name)" for each speaker whose id equals the
     * presentation's speaker_id, so two matching speakers give two names in parentheses.
     */
    public String getPresentationTitle(PresentationInfo presentation)
    {
        String pTitle = "" + presentation.title;
        for (ContactInfo candidate : speaker_info) {
            if (candidate.id == presentation.speaker_id) {
                pTitle += " (" + candidate.getFullName() + ")";
            }
        }
        return pTitle;
    }

    /**
     * Parses the same date-and-start-time text as getStartDate, but through
     * Utils.parseDateTimeMinute. Any exception is swallowed and null is returned, so callers must
     * check for null.
     */
    public Date parseDate()
    {
        Date date = null;
        try
        {
            date = Utils.parseDateTimeMinute(this.date + " " + start_time);
        }catch (Exception e)
        {
        }
        return date;
    }

    public String titleForReminder()
    {
        return String.format("%s - %s\n%s", getFullDate(), place, title);
    }

    /**
     * Joins the names-with-company of all speakers with commas. A null speaker_info gives an empty
     * string, because joining an empty list yields "".
     */
    public String reportersList()
    {
        ArrayList<String> rList = new ArrayList<String>();
        if(speaker_info != null){
            for (ContactInfo reporter :  speaker_info) {
                rList.add(reporter.getFullNameWithCompany());
            }
        }
        return TextUtils.join(", ", rList);
    }

    /**
     * Returns the epoch milliseconds of date plus start_time, parsed by the time-zone-aware Utils
     * helper. Unlike parseDate, a parse exception propagates to the caller; getEndDate does the
     * same with end_time.
     */
    public long getStartDate()
    {
        return Utils.parseDateTimeMinuteTZ(date + " " + start_time).getTime();
    }
    public long getEndDate()
    {
        return Utils.parseDateTimeMinuteTZ(date + " " + end_time).getTime();
    }

    /**
     * Returns true as soon as any of the contact's workgroup names equals any of this report's
     * workgroups. result is never reassigned, so every other case returns false.
     */
    public boolean isOwnWorkgroup(ContactInfo info)
    {
        boolean result = false;
        for(String wg : info.workgroups)
        {
            for(String report_wg : workgroups)
            {
                if(wg.equals(report_wg))
                    return true;
            }
        }

        return result;
    }

    // start hour of the two-hour slot this report falls into
    public int slotTime()
    {
        // Rounds the offset from the slot start down to an even number. With start 9, hour 13
        // gives (13-9)/2*2+9 = 13, and hour 14 also gives 13. With no start set, the slot is the
        // report's own hour. Hour 8 with start 9 gives 9, because Java division truncates toward
        // zero.
        return (getHours()-getSlotStart())/2*2 + getSlotStart();
    }

    /**
     * -1 means unset; getSlotStart then falls back to this report's own start hour.
     */
    int slotStart = -1;

    public void setSlotStart(int start)
    {
        slotStart = start;
    }

    public int getSlotStart()
    {
        return slotStart == -1 ? getHours() : slotStart;
    }

    public int getHours()
    {
        // The time zone is set after setTime, so the calendar keeps the parsed instant and reports
        // its hour of day in Utils.DEFAULT_TIMEZONE.
        Date startDate = Utils.parseDateTimeMinuteTZ(date + " " + start_time);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(startDate);
        calendar.setTimeZone(Utils.DEFAULT_TIMEZONE);

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Service items get light grey 245,245,245, and so do items with category_id 0 or a null
     * category. Otherwise the category's color string is parsed, and a string that cannot be
     * parsed also falls back to that grey.
     */
    public int getForeColor()
    {
        int color;
        if (is_service)
            color = Color.rgb(245, 245, 245);
        else if (category_id != 0 && category != null)
            try {
                color = Color.parseColor(category.color);
            } catch (Exception ex) {
                ex.printStackTrace();
                color = Color.rgb(245, 245, 245);
            }
        else
            color = Color.rgb(245, 245, 245);
        return color;
    }

    /**
     * Follows the same three cases as getForeColor, but for a category item it lightens each
     * channel of the fore color, so a category color of 0,0,0 becomes 237,237,237.
     */
    public int getBackColor()
    {
        int color;
        if (is_service)
            color = Color.rgb(245, 245, 245);
        else if (category_id != 0 && category != null) {
            int c = getForeColor();
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            color = Color.rgb(lighten(r), lighten(g), lighten(b));
        } else
            color = Color.rgb(245, 245, 245);
        return color;

    }

    // moves a color channel 93% of the way towards white
    int lighten(int c)
    {
        // For c = 200: 200 + 55*93/100 = 200 + 51 = 251. Integer division rounds the added part
        // down.
        return c + (255-c)*93/100;
    }


    public ReportInfo() {
    }
}
