package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A question of the FAQ. text is HTML.
 */
public class FaqItem extends BaseModel {
    @JsonProperty
    public String title;

    @JsonProperty
    public String text;

    public FaqItem() {
    }

    public FaqItem(String jsonString) {
        super(jsonString);
    }
}
