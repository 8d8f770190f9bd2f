package ru.telrenor.exhibition.event.model;

import org.json.JSONObject;

/**
 * Chat member. active is false once the member has left the chat.
 */
public class ChatUser {
    public int id;
    public String name;
    public boolean active;

    public ChatUser(int id, String name) {
        this.id = id;
        this.name = name;
        this.active = true;
    }

    /**
     * A missing name becomes "", a missing active flag becomes true.
     */
    public ChatUser(JSONObject data) {
        id = data.optInt("id");
        name = data.optString("name", "");
        active = data.optBoolean("active", true);
    }
}
