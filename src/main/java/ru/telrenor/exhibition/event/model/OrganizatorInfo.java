package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Organizer's contact. full_name holds the family name; getName gives the first and middle
 * names.
 */
public class OrganizatorInfo extends BaseModel {
    @JsonProperty
    public String full_name;

    @JsonProperty
    public String first_name;

    @JsonProperty
    public String middle_name;

    @JsonProperty
    public String job_title;

    @JsonProperty
    public String contact_phone;

    @JsonProperty
    public String contact_email;

    public OrganizatorInfo() {
    }

    public OrganizatorInfo(String jsonString) {
        super(jsonString);
    }

    /**
     * A missing part is left out, e.g. first "Анна" and no middle name gives "Анна".
     */
    public String getName() {
        return ((first_name == null ? "" : first_name) + " " + (middle_name == null ? "" : middle_name)).trim();
    }
}
