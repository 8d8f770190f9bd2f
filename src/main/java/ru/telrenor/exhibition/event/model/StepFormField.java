/*
 * One input on a form screen: id, title, type string, hint, an optional if_checked id naming the
 * entry it depends on, and the options that isScreenCompleted reads for radio fields.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class StepFormField extends BaseModel {

    public StepFormField(String jsonString) {
        super(jsonString);
    }

    public StepFormField() {
    }

    @JsonProperty("id")
    public String id;

    @JsonProperty("title")
    public String title;

    @JsonProperty("type")
    public String type;

    @JsonProperty("hint")
    public String hint;

    @JsonProperty("if_checked")
    public String if_checked;

    @JsonProperty("options")
    public ArrayList<StepFormFieldOption> options;
}
