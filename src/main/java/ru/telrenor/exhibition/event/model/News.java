/*
 * Holds one news post read from JSON: its content, counters, the viewer's like state, permissions
 * and comments. Its derived views are a parsed date, an HTML page assembled from the fields and a
 * short plain-text preview, each computed on every call from the current fields.
 */
package ru.telrenor.exhibition.event.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;

import ru.telrenor.exhibition.event.utils.Utils;

public class News extends BaseModel {
    @JsonProperty
    public int id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("text")
    private String text;

    @JsonProperty("date")
    private String date;

    /**
     * Starts false, so a post is unread until a true value is assigned.
     */
    @JsonProperty public boolean is_read = false;

    @JsonProperty
    public boolean comments_allowed;

    @JsonProperty
    public boolean likes_allowed;

    @JsonProperty
    public boolean is_admin;

    @JsonProperty
    public boolean is_pinned;

    @JsonProperty
    public String subtitle;

    @JsonProperty
    public int comments_count;

    @JsonProperty
    public int likes_count;

    @JsonProperty
    public boolean me_liked;

    @JsonProperty
    public String author;

    @JsonProperty
    public String author_photo;

    @JsonProperty
    public ContactInfo author_contact;

    @JsonProperty
    public String original_text;

    @JsonProperty
    public ArrayList<String> original_images;

    @JsonProperty
    public ArrayList<NewsComment> comments;

    public News() {
    }

    public News(String jsonString) {
        super(jsonString);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    /**
     * Joins title, author, the raw date string and text into one HTML fragment without escaping
     * them. A null field appears as the word null, because Java string concatenation prints it
     * that way.
     */
    public String fullHtml() {
        return "<h1>" + this.title + "</h1><h3>" + this.author + "</h3><strong>" + this.date + "</strong><div>" + this.text + "</div>";
    }

    private int extract;

    /**
     * Removes tags, then entities, then collapses whitespace runs to one space. The length check
     * is strict: a 250-character text gives its first 200 characters plus "...", and a text of
     * exactly 200 comes back whole followed by "...".
     */
    public String getExtract() {
        String shortText = TextUtils.isEmpty(text) ? "" : text;

        shortText = shortText.replaceAll("<[^>]+>", "");
        shortText = shortText.replaceAll("&\\w+;", "");
        shortText = shortText.replaceAll("\\s+", " ");

        String suffix = "...";
        int len = 200;

        if (len > shortText.length()) {
            len = shortText.length();
            suffix = "";
        }

        return shortText.substring(0, len) + suffix;
    }

}
