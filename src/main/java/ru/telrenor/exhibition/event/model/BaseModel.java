package ru.telrenor.exhibition.event.model;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the JSON models. The String constructor fills the @JsonProperty members of the object
 * being built; text that does not parse leaves them as they were. toString gives the JSON text of
 * those members, which the String constructor reads back.
 */
public class BaseModel {
    static final ObjectMapper mMapper = JacksonNonBlockingObjectMapperFactory.getObjectMapper();

    public BaseModel() {
    }

    public BaseModel(String jsonString) {
        try {
            mMapper.readerForUpdating(this).readValue(jsonString);
        } catch (Exception ex) {
            Log.e("SBE/BaseModel", "Parse error", ex);
        }
    }

    /**
     * Null when the text does not parse.
     */
    public static <T> T stringToObject(String jsonString, TypeReference<T> type) {
        try {
            return mMapper.readValue(jsonString, type);
        } catch (Exception ex) {
            Log.e("SBE/BaseModel", "Parse error", ex);
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            return mMapper.writeValueAsString(this);
        } catch (Exception ex) {
            Log.e("SBE/BaseModel", "Write error", ex);
            return "{}";
        }
    }
}
