/*
 * Holds one poll question from JSON with its answer options, per-answer statistics and the answer
 * total. PollInfo.goodQuestions leaves out questions whose stats_only is true.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class QuestionInfo extends BaseModel {
	public QuestionInfo() {
    }

    public QuestionInfo(String jsonString) {
    	super(jsonString);
    }
	
    @JsonProperty("id")
    public int id;

    @JsonProperty("title")
    public String title;

    @JsonProperty("question")
    public String question;

    @JsonProperty("type")
    public String type;

    @JsonProperty("answers")
    public ArrayList<AnswerInfo> answers;

    @JsonProperty("stats")
    public ArrayList<QuestionStats> stats;
    
    @JsonProperty("total_answered")
    public int total_answered;
    
    // признак, что нет формы для ответа
    @JsonProperty("stats_only")
    public boolean stats_only;
}
