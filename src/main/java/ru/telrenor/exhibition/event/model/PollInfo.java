/*
 * Holds one poll or test from JSON with its questions, limits, scoring and state, plus a few
 * fields that carry no JSON annotation. Closed status is read from the state string, and the
 * question list can be filtered down to the questions that need an answer form.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class PollInfo extends BaseModel {
    @JsonProperty("id")
    public int id;

    @JsonProperty("title")
    public String title;
    
    @JsonProperty("description") 
    public String description;

    @JsonProperty
    public String workgroup_id;
    
    @JsonProperty("try_limit")
    public int try_limit;

    @JsonProperty("attempts")
    public int attempts;

    @JsonProperty
    public boolean is_compulsory;

    @JsonProperty
    public boolean show_stats;

    @JsonProperty("check_list")
    public boolean check_list;

    @JsonProperty
    public int program_id;
    
    @JsonProperty
    public int session_id;

    /**
     * Boxed Float, so it stays null until a score is assigned, unlike the int fields, which
     * default to 0.
     */
    @JsonProperty("check_score")
    public Float check_score;

    @JsonProperty
    public int report_id;

    @JsonProperty("answered")
    public boolean is_answered = false;

    public boolean is_mine = false; // дополнительное свойство, не с сервера

    @JsonProperty("bonus_points")
    public int bonus_points;

    @JsonProperty("type") public String type;

    @JsonProperty("state") public String state;
    @JsonProperty("is_final") public boolean is_final;
    
    @JsonProperty("closed_at") public String closed_at;
    
    @JsonProperty("my_answers") public ArrayList<PollInfo> my_answers;
    
    @JsonProperty("questions") private ArrayList<QuestionInfo> questions;
    
	public PollInfo() {
    }

    public PollInfo(String jsonString) {
    	super(jsonString);
    }
	
    public boolean show_all_stats = false;
    
    /**
     * Starts null and changes here only through setClosed; isClosedState ignores it and compares
     * state alone, case-sensitively, against "closed".
     */
    public Boolean mIsClosed = null; 
	public boolean isClosedState() {
		return "closed".equals(state);
	}
	public void setClosed(boolean isClosed) {
		mIsClosed = isClosed;
	}
	
	// Вопросы, которые следует отрисовывать в тесте.
	public ArrayList<QuestionInfo> goodQuestions() {
		// Builds a new list on each call and keeps the original order; questions must be non-null,
		// and a poll whose questions are all stats_only gives an empty list.
		ArrayList<QuestionInfo> good = new ArrayList<QuestionInfo>();
		for(QuestionInfo q: this.questions) {
			if (!q.stats_only) {
				good.add(q);
			}
		}
		return good;
	}
	
	// все вопросы теста
	public ArrayList<QuestionInfo> allQuestions() {
		// Returns the stored list itself, so changes a caller makes to it show up in later
		// goodQuestions results.
		return questions;
	}
}
