/*
 * A single stored answer, keyed by field id and type, that carries text, a date, a checked flag or
 * an image list. Only the slot that matches the constructor used gets filled.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class StepFormFieldAnswer extends BaseModel {

    public StepFormFieldAnswer(String jsonString) {
        super(jsonString);
    }

    public StepFormFieldAnswer() {
    }

    @JsonProperty("field")
    public String field;

    @JsonProperty("type")
    public String type;

    @JsonProperty("text")
    public String text;

    @JsonProperty("date")
    public String date;

    @JsonProperty("checked")
    public boolean checked;

    @JsonProperty("images")
    public ArrayList<String> images;

    /**
     * The type "date" puts value into date; any other type puts it into text, which getTextValue
     * later reads.
     */
    public StepFormFieldAnswer(String field, String type, String value)
    {
        this.type = type;
        this.field = field;

        if("date".equals(type))
            date = value;
        else
            text = value;
    }
    public StepFormFieldAnswer(String field, String type, boolean checked)
    {
        this.type = type;
        this.field = field;

        this.checked = checked;
    }
    /**
     * Keeps the caller's list object itself, so later changes to that list show up in this answer.
     */
    public StepFormFieldAnswer(String field, String type, ArrayList<String> images)
    {
        this.type = type;
        this.field = field;

        this.images = images;
    }
}
