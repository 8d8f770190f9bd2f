package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One chat message. is_read is kept on the device and is not mapped from JSON.
 */
public class ChatMessage extends BaseModel {
    @JsonProperty
    public int id;

    /**
     * Sender's user id.
     */
    @JsonProperty
    public int from;

    @JsonProperty
    public String date;

    @JsonProperty
    public String message;

    public boolean is_read = false;

    public ChatMessage() {
    }

    public ChatMessage(String jsonString) {
        super(jsonString);
    }
}
