/*
 * Holds one FAQ section, its heading and its FaqItem questions, filled from JSON through the
 * BaseModel String constructor.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class FaqSectionInfo extends BaseModel {
    @JsonProperty
    public String section;

    /**
     * Stays null when the JSON has no questions key.
     */
    @JsonProperty
    public ArrayList<FaqItem> questions;

    public FaqSectionInfo() {
    }

    public FaqSectionInfo(String jsonString) {
        super(jsonString);
    }
}
