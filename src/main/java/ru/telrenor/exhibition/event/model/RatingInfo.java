/*
 * Holds one ranked entry of a rating table: the person's id, rank, score, name parts, company, job
 * title and photo, mapped from JSON keys through Jackson.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RatingInfo extends BaseModel {

    public RatingInfo(String jsonString) {
        super(jsonString);
    }

    @JsonProperty
    public int id;

    @JsonProperty
    public int rank;

    @JsonProperty
    public int score;

    @JsonProperty
    public String first_name;

    @JsonProperty
    public String middle_name;

    @JsonProperty
    public String last_name;

    @JsonProperty
    public String company_name;

    @JsonProperty
    public String job_title;

    @JsonProperty
    public String photo;

    /**
     * Joins the last and first name with one space and turns a null part into empty text, so
     * last_name "Lee" with no first name gives "Lee ".
     */
    public String getFullName()
    {
        return "" + (last_name == null ? "" : last_name) + " " + (first_name == null ? "" : first_name);
    }

    public RatingInfo() {
    }
}
