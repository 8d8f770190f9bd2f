/*
 * Holds one feedback entry with its comments, read from JSON, and derives from it a parsed date
 * and a short plain-text preview of its HTML body. The date stays as the server string: getDate
 * parses it on each call, and getDateString returns it raw.
 */
package ru.telrenor.exhibition.event.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;

import ru.telrenor.exhibition.event.utils.Utils;

public class Feedback extends BaseModel {
    @JsonProperty
    public int id;

    @JsonProperty("text")
    private String text;

    @JsonProperty("date")
    private String date;

    @JsonProperty
    public int comments_count;

    @JsonProperty
    public String section;

    @JsonProperty
    public String author;

    @JsonProperty
    public String author_photo;

    @JsonProperty
    public ArrayList<FeedbackComment> comments;

    public Feedback() {
    }

    public Feedback(String jsonString) {
        super(jsonString);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return Utils.parseDateTime(date);
    }

    public String getDateString() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    private int extract;

    /**
     * Removes tags, then entities, then collapses whitespace runs to one space, so
     * "<p>Hi&nbsp;there\n\n</p>" becomes "Hithere ". Text longer than 200 characters is cut to 200
     * with "..." added; 200 or fewer come back whole with no suffix, and null gives "".
     */
    public String getExtract() {
        String shortText = TextUtils.isEmpty(text) ? "" : text;

        shortText = shortText.replaceAll("<[^>]+>", "");
        shortText = shortText.replaceAll("&\\w+;", "");
        shortText = shortText.replaceAll("\\s+", " ");

        String suffix = "...";
        int len = 200;

        if (len >= shortText.length()) {
            len = shortText.length();
            suffix = "";
        }

        return shortText.substring(0, len) + suffix;
    }

}
