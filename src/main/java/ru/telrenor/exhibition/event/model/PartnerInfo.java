package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A partner of the event: name, site and description.
 */
public class PartnerInfo extends BaseModel {
    @JsonProperty
    public int id;

    @JsonProperty
    public String name;

    @JsonProperty
    public String site;

    @JsonProperty
    public String description;

    public PartnerInfo() {
    }

    public PartnerInfo(String jsonString) {
        super(jsonString);
    }
}
