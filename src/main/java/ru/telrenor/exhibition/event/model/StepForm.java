/*
 * Form definition with an id, a title and an ordered list of screens.
 * StepFormAnswer.calculateProgress walks these screens in list order.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class StepForm extends BaseModel {

    public StepForm(String jsonString) {
        super(jsonString);
    }

    public StepForm() {
    }

    @JsonProperty("id")
    public int id;

    @JsonProperty("title")
    public String title;

    @JsonProperty("screens")
    public ArrayList<StepFormScreen> screens;
}
