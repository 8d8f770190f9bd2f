package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A map of the venue: a title and the URL of its image.
 */
public class Map extends BaseModel {
    @JsonProperty("title")
    private String title;

    @JsonProperty("url")
    private String url;

    public Map() {
    }

    public Map(String jsonString) {
        super(jsonString);
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
