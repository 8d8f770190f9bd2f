/*
 * Rating response that holds a list of RatingInfo entries under the JSON key top10 and one more
 * RatingInfo under the key me.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class RatingResponseInfo extends BaseModel {

    public RatingResponseInfo(String jsonString) {
        super(jsonString);
    }

    @JsonProperty
    public ArrayList<RatingInfo> top10;

    @JsonProperty
    public RatingInfo me;

    public RatingResponseInfo() {
    }
}
