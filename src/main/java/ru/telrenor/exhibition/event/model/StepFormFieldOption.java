/*
 * One option of a form field. Its id is what StepFormAnswer looks up as an answer's field, and it
 * also has a title.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StepFormFieldOption extends BaseModel {

    public StepFormFieldOption(String jsonString) {
        super(jsonString);
    }

    public StepFormFieldOption() {
    }

    @JsonProperty("id")
    public String id;

    @JsonProperty("title")
    public String title;
}
