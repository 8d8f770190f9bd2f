package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Report category. color is a "#rrggbb" string for Color.parseColor.
 */
public class CategoryInfo extends BaseModel {
    @JsonProperty
    public int id;

    @JsonProperty
    public String name;

    @JsonProperty
    public String color;

    public CategoryInfo() {
    }

    public CategoryInfo(String jsonString) {
        super(jsonString);
    }
}
