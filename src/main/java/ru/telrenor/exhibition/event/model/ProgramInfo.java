package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * One program: its reports and the sessions that group them. The server adds per-user programs
 * with id -1 (favourites) and -2 (registrations).
 */
public class ProgramInfo extends BaseModel {
    @JsonProperty
    public int id;

    @JsonProperty
    public String title;

    @JsonProperty
    public boolean is_personal;

    @JsonProperty
    public ArrayList<ReportInfo> schedule;

    /**
     * Session headers, shaped like reports; a report belongs to the session whose id is its
     * session_id.
     */
    @JsonProperty
    public ArrayList<ReportInfo> sessions;

    public ProgramInfo() {
    }

    public ProgramInfo(String jsonString) {
        super(jsonString);
    }
}
