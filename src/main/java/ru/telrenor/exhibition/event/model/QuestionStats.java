/*
 * Holds one answer's statistics from JSON; the key answer fills text and total fills count, while
 * value keeps its own name.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QuestionStats extends BaseModel {
	public QuestionStats() {
    }

    public QuestionStats(String jsonString) {
    	super(jsonString);
    }
	
    @JsonProperty("answer")
    public String text;
    
    @JsonProperty
    public float value;
    
    @JsonProperty("total")
    public int count;
}
