/*
 * Holds one report's notification setting from JSON: the set period, the default period and the
 * last notified time, plus new_period, the one field without a @JsonProperty annotation.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Настройки уведомлений
 */
public class NotificationSetting extends BaseModel {
    @JsonProperty
    public int report_id;

    @JsonProperty
    public String report_title;

    @JsonProperty
    public int period;

    public int new_period;

    @JsonProperty
    public String notified_at;

    @JsonProperty("default_period")
    public int default_period;

    public NotificationSetting() {
    }

    public NotificationSetting(String jsonString) {
        super(jsonString);
    }
}
