/*
 * Turns a JSON options object into help and chat flags plus per-report permissions, then answers
 * queries about them. Questions and presentations use two layers: a map from report id to the
 * allowed speaker or presentation ids, and a plain list of report ids consulted when the map has
 * no entry for a report. Votes use only a list, which removeAllowedVote can shrink later.
 */
package ru.telrenor.exhibition.event.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsInfo {
    public boolean help_available;
    public boolean chat_available;

    public ArrayList<Integer> questions_allowed;
    public ArrayList<Integer> available_reports;
    
    public ArrayList<Integer> vote_allowed;
    public HashMap<Integer, ArrayList<Integer>> availablePresentations;
    public HashMap<Integer, ArrayList<Integer>> availableQuestions;

    /**
     * questions_allowed and available_reports accept plain report ids or objects holding report_id
     * plus an id list. Object entries also fill the matching map. vote_allowed keeps only object
     * entries and ignores plain numbers. A missing key leaves its list empty.
     */
    public OptionsInfo(JSONObject data) {
        // optBoolean gives false for a missing key, so options without these keys turn both
        // features off.
        this.help_available = data.optBoolean("help_available");
        this.chat_available = data.optBoolean("chat_available");
        this.questions_allowed = new ArrayList<Integer>();
        this.availablePresentations = new HashMap<Integer, ArrayList<Integer>>();
        this.availableQuestions = new HashMap<Integer, ArrayList<Integer>>();
        this.available_reports = new ArrayList<Integer>();
        vote_allowed = new ArrayList<>();
        
        
        JSONArray questJSON = data.optJSONArray("questions_allowed");
        // The null check in the loop condition makes an absent array a no-op. A plain entry that
        // is not a number is added as 0, the optInt default.
        for (int i = 0; questJSON != null && i < questJSON.length(); i++) {
        	Object x = questJSON.opt(i);
        	if (x instanceof JSONObject) {
        		storeAvailable(availableQuestions, (JSONObject)x, "speaker_ids");
        		questions_allowed.add(((JSONObject) x).optInt("report_id"));
        	} else {
        		questions_allowed.add(questJSON.optInt(i));
        	}
        }
        
        JSONArray reportJSON = data.optJSONArray("available_reports");
        for (int i = 0; reportJSON != null && i < reportJSON.length(); i++) {
        	Object x = reportJSON.opt(i);
        	if (x instanceof JSONObject) {
        		storeAvailable(availablePresentations, (JSONObject)x, "presentation_ids");
        		available_reports.add(((JSONObject) x).optInt("report_id"));
        	} else {
        		available_reports.add(reportJSON.optInt(i));
        	}
        }

        JSONArray voteJSON = data.optJSONArray("vote_allowed");
        for (int i = 0; voteJSON != null && i < voteJSON.length(); i++) {
        	Object x = voteJSON.opt(i);
        	if (x instanceof JSONObject) {
        		vote_allowed.add(((JSONObject) x).optInt("report_id"));
        	}
        }

    }

    /**
     * Leaves every list and map null, so these must be assigned before any query method is called.
     */
    public OptionsInfo() {
	}

	/**
	 * Appends the ids found under key to the list for the entry's report_id, creating that list
	 * the first time the id is seen, so two entries for report 7 merge into one list. The entry
	 * must carry an array under key.
	 */
	void storeAvailable(HashMap<Integer, ArrayList<Integer>> target, JSONObject item, String key) {
		int report_id = item.optInt("report_id");
		JSONArray values = item.optJSONArray(key);
		ArrayList<Integer> list = target.get(report_id);
		if (list == null) {
			list = new ArrayList<Integer>();
			target.put(report_id, list);
		}
		for (int i = 0; i < values.length(); i++) {
			list.add(values.optInt(i));
		}
	}
	
	/**
	 * With questions_allowed [5, {report_id 7, speaker_ids [3]}], questionAllowed(7, 3) is true
	 * and (7, 4) is false from the map. (5, any) is true from the fallback list, and (9, any) is
	 * false.
	 */
	boolean hasIntKey(HashMap<Integer, ArrayList<Integer>> target, ArrayList<Integer> fallback, int report_id, int value) {
		ArrayList<Integer> list = target.get(report_id);
		if (list == null) {
			return fallback.contains(report_id);
		}
		return list.contains(value);
	}

	public boolean questionAllowed(int report_id, int speaker_id) {
		return hasIntKey(availableQuestions, questions_allowed, report_id, speaker_id);
	}

	public boolean presentationAvailable(int report_id, int presentation_id) {
		return hasIntKey(availablePresentations, available_reports, report_id, presentation_id);
	}
	
	public boolean isVoteAllowedForReport(int reportId) {
		boolean result = false;
		for(int id: vote_allowed) {
			if (reportId == id) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * remove(id) receives an Integer, so Java picks remove(Object) and deletes the first equal
	 * element rather than the element at that index. The break ends the loop right after, before
	 * the iterator touches the changed list.
	 */
	public void removeAllowedVote(int reportId) {
		for(Integer id: vote_allowed) {
			if (id == reportId) {
				vote_allowed.remove(id);
				break;
			}
		}
	}
}
