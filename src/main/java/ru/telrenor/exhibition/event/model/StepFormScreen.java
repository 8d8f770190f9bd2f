/*
 * One screen of a step form, with a number, a title and its fields, which
 * StepFormAnswer.isScreenCompleted checks in list order.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class StepFormScreen extends BaseModel {

    public StepFormScreen(String jsonString) {
        super(jsonString);
    }

    public StepFormScreen() {
    }

    @JsonProperty("number")
    public int number;

    @JsonProperty("title")
    public String title;

    @JsonProperty("fields")
    public ArrayList<StepFormField> fields;
}
