/*
 * Holds one history note for a report from JSON: its own id, the report id, the note text and the
 * date as a raw string.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrmHistory extends BaseModel {
    @JsonProperty("id")      public int id;

    @JsonProperty("report_id")
    public int report_id;

    @JsonProperty("notes")
    public String notes;

    @JsonProperty("date")
    public String date;

    public PrmHistory() {
    }

    public PrmHistory(String jsonString) {
    	super(jsonString);
    }
}
