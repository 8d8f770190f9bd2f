/*
 * Release note record that maps the JSON keys id, date, version, app_type and description to
 * public fields. The String constructor passes raw JSON text to BaseModel.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReleaseNotes extends BaseModel {

    @JsonProperty("id")
    public int id;
    @JsonProperty("date")
    public String date;
    @JsonProperty("version")
    public String version;
    @JsonProperty("app_type")
    public String app_type;
    @JsonProperty("description")
    public String description;

    public ReleaseNotes() {
    }

    public ReleaseNotes(String jsonString) {
        super(jsonString);
    }
}
