package ru.telrenor.exhibition.event.model;

import org.json.JSONObject;

/**
 * A question asked to a report. author_name is empty for anonymous questions.
 */
public class ReportQuestion {
    public int id;
    public String text;
    public String author_name;
    public int likes_count;

    public ReportQuestion(JSONObject data) {
        id = data.optInt("id");
        text = data.optString("text", "");
        author_name = data.optString("author_name", "");
        likes_count = data.optInt("likes_count", 0);
    }
}
