/*
 * Holds one presentation entry from JSON, tied to a speaker id and a category id, with speaker and
 * report objects kept beside it.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PresentationInfo extends BaseModel {
    @JsonProperty("id")      public int id;
    @JsonProperty("speaker_id") public int speaker_id;
    @JsonProperty            public String type;
    @JsonProperty("activated") public boolean activated;
    @JsonProperty("url")     public String url;
    @JsonProperty("title")   public String title;
    @JsonProperty            public String description;
    
    @JsonProperty
    public int category_id;
    
    @JsonProperty
    public boolean show_report;
    
    public ContactInfo speaker; // не с сервера
    public ReportInfo report; // не с сервера
    
    public PresentationInfo() {
    }

    public PresentationInfo(String jsonString) {
    	super(jsonString);
    }

    /**
     * True only when type is exactly "pdf"; "PDF" or a null type gives false.
     */
    public boolean isPdf() {
    	return type != null && "pdf".equals(type);
    }
}
