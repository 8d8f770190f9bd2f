/*
 * Holds one report's requirements from JSON: whether a history entry and a checklist are required,
 * plus a poll id and title, with each value kept as sent.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrmRequirement extends BaseModel {
    @JsonProperty("report_id")
    public int report_id;

    @JsonProperty("report_title")
    public String report_title;

    @JsonProperty("require_history")
    public boolean require_history;

    @JsonProperty("require_checklist")
    public boolean require_checklist;

    @JsonProperty("poll_id")
    public int poll_id;
    
    @JsonProperty("poll_title")
    public String poll_title;


    public PrmRequirement() {
    }

    public PrmRequirement(String jsonString) {
    	super(jsonString);
    }
}
