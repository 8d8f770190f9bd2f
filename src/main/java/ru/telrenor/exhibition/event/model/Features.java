package ru.telrenor.exhibition.event.model;

/**
 * The event's "features" object. No key of it is read yet.
 */
public class Features extends BaseModel {
    public Features() {
    }

    public Features(String jsonString) {
        super(jsonString);
    }
}
