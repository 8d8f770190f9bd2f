/*
 * Holds one comment on a feedback entry as public fields bound to JSON keys of the same names.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import ru.telrenor.exhibition.event.utils.Utils;

public class FeedbackComment extends BaseModel {
    @JsonProperty public String id;
    @JsonProperty public String text;
    @JsonProperty public String date;
    @JsonProperty public String author;
    @JsonProperty public String author_photo;


    public FeedbackComment() {
    }

    public FeedbackComment(String jsonString) {
        super(jsonString);
    }

    /**
     * Formats the date at minute precision; if parsing or formatting throws, the raw date string
     * is shown as sent instead.
     */
    public String getFormattedDate() {
        try {
            return Utils.formatEventDateTime(Utils.parseDateTimeMinute(date));
        } catch (Exception e) {
            return date;
        }
    }
}
