/*
 * Answer record mapped by Jackson from JSON, holding id, text, caption, value, bonus points and
 * two correctness flags.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AnswerInfo extends BaseModel {
    @JsonProperty("id")             public int id;
    @JsonProperty("bonus_points")   public int bonus_points;
    /**
     * An unnamed JsonProperty uses the field name as the JSON key.
     */
    @JsonProperty                   public int value;
    @JsonProperty                   public String caption;
    @JsonProperty("correct")        public boolean correct;
    @JsonProperty("show_correct")   public boolean show_correct;
    @JsonProperty("text")           public String text;

    public AnswerInfo() {
        super();
    }

    public AnswerInfo(String jsonString) {
        super(jsonString);
    }
}
