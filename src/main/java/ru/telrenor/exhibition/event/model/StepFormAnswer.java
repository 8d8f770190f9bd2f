/*
 * Keeps a user's answers to one step form as a list with one StepFormFieldAnswer per field id, as
 * long as entries go in through putAnswer. The store methods turn input into entries and delete
 * the entry when the input is empty or unchecked, so a missing entry means unanswered.
 * isScreenCompleted and calculateProgress check these entries against a StepForm to set progress
 * and completed. toParams writes the whole state into a JSONObject.
 */
package ru.telrenor.exhibition.event.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepFormAnswer extends BaseModel {

    public StepFormAnswer(String jsonString) {
        super(jsonString);
    }

    public StepFormAnswer() {
    }

    @JsonProperty
    ArrayList<StepFormFieldAnswer> answers;

    @JsonProperty("id")
    public int id;

    @JsonProperty("form_id")
    public int form_id;

    @JsonProperty("progress")
    public int progress;

    @JsonProperty("completed")
    public boolean completed;

    @JsonProperty("created_at")
    public String created_at;


    void ensureAnswers()
    {
        if(answers == null)
            answers = new ArrayList<StepFormFieldAnswer>();
    }

    /**
     * Removes only the first entry whose field matches; nothing happens when none matches.
     */
    public void deleteAnswer(String field)
    {
        ensureAnswers();
        int to_delete = -1;
        for(int i=0; i<answers.size(); i++)
            if(answers.get(i).field.equals(field))
            {
                to_delete = i;
                break;
            }

        if(to_delete >= 0)
            answers.remove(to_delete);
    }

    /**
     * Replaces any entry for the same field. The new entry always goes to the end, so replacing an
     * entry changes the list order.
     */
    public void putAnswer(StepFormFieldAnswer newAnswer)
    {
        ensureAnswers();
        int to_delete = -1;
        for(int i=0; i<answers.size(); i++)
            if(answers.get(i).field.equals(newAnswer.field))
            {
                to_delete = i;
                break;
            }

        if(to_delete >= 0) {
            answers.remove(to_delete);
        }
        answers.add(newAnswer);
    }

    public void storeTextAnswer(String field, String value)
    {
        ensureAnswers();
        if(TextUtils.isEmpty(value))
            deleteAnswer(field);
        else
            putAnswer(new StepFormFieldAnswer(field, "text", value));
    }

    public void storeDateAnswer(String field, String value)
    {
        ensureAnswers();
        if(TextUtils.isEmpty(value))
            deleteAnswer(field);
        else
            putAnswer(new StepFormFieldAnswer(field, "date", value));
    }

    /**
     * Radio choices are stored under an option id, because isScreenCompleted looks them up by
     * option.id. An entry exists only while the option is checked.
     */
    public void storeRadioAnswer(String field, boolean checked)
    {
        ensureAnswers();
        if(!checked)
            deleteAnswer(field);
        else
            putAnswer(new StepFormFieldAnswer(field, "radio", true));
    }

    public void storeCheckboxAnswer(String field, boolean checked)
    {
        ensureAnswers();
        if(!checked)
            deleteAnswer(field);
        else
            putAnswer(new StepFormFieldAnswer(field, "checkbox", true));
    }

    /**
     * An empty list removes the entry. Otherwise the given list object itself is kept in the new
     * answer.
     */
    public void storeImagesAnswer(String field, ArrayList<String> images)
    {
        ensureAnswers();
        if(images.size() == 0)
            deleteAnswer(field);
        else
            putAnswer(new StepFormFieldAnswer(field, "images", images));
    }

    /**
     * Writes answer_id only when id is non-zero, then progress, form_id, completed, and an answers
     * array. Each array item is made by parsing an entry's toString text as a JSON object;
     * JSONException propagates if that text is not one. Existing keys in params are overwritten,
     * and params itself is returned.
     */
    public JSONObject toParams(JSONObject params) throws JSONException {
        ensureAnswers();
        if(id != 0)
            params.putOpt("answer_id", id);
        params.putOpt("progress", progress);
        params.putOpt("form_id", form_id);
        params.putOpt("completed", completed);

        JSONArray out_answers = new JSONArray();
        for(StepFormFieldAnswer answer : answers)
            out_answers.put(new JSONObject(answer.toString()));

        params.put("answers", out_answers);
        return params;
    }

    public StepFormFieldAnswer findAnswer(String field)
    {
        ensureAnswers();
        for(int i=0; i<answers.size(); i++)
        {
            if(answers.get(i).field.equals(field))
            {
                return answers.get(i);
            }
        }

        return null;
    }

    /**
     * Only unanswered fields can fail; checkbox and images fields never block. A radio field
     * passes if any of its options has an entry. An unanswered date field fails. An unanswered
     * text field fails unless it is titled "Прочее" or its if_checked entry is missing. In the
     * condition, && binds tighter than ||.
     */
    public boolean isScreenCompleted(StepFormScreen screen)
    {
        boolean result = true;
        for(StepFormField field : screen.fields)
        {
            StepFormFieldAnswer answer = findAnswer(field.id);
            if(answer == null && !"checkbox".equals(field.type) && !"images".equals(field.type))
            {
                if("radio".equals(field.type)) {
                    // require at least one value within all options
                    boolean hasRadio = false;
                    for(StepFormFieldOption option : field.options)
                        if(findAnswer(option.id) != null)
                            hasRadio = true;
                    if(!hasRadio)
                        return false;
                }

                // unanswered date fields and required text fields leave the screen incomplete
                if("date".equals(field.type)
                    || "text".equals(field.type) && !"Прочее".equals(field.title) && (field.if_checked == null || findAnswer(field.if_checked) != null))
                    return false;
            }
        }
        return result;
    }


    /**
     * Progress counts the completed screens from the start and stops at the first incomplete one.
     * With three screens where only the second is incomplete, progress is 1 and completed is
     * false. A form with no screens gives progress 0 and completed true.
     */
    public void calculateProgress(StepForm form)
    {
        progress = 0;
        for(int i=0; i<form.screens.size(); i++)
        {
            if(!isScreenCompleted(form.screens.get(i)))
                break;
            progress = i+1;
        }
        completed = progress == form.screens.size();
    }

    /**
     * Returns defaultValue when there is no entry or its text is null; getDateValue does the same
     * with date.
     */
    public String getTextValue(String field, String defaultValue)
    {
        StepFormFieldAnswer answer = findAnswer(field);
        return answer != null && answer.text != null ? answer.text : defaultValue;
    }

    public String getDateValue(String field, String defaultValue)
    {
        StepFormFieldAnswer answer = findAnswer(field);
        return answer != null && answer.date != null ? answer.date : defaultValue;
    }
}
