package ru.telrenor.exhibition.event.model;

/**
 * The event's "contacts_columns" object. No key of it is read yet.
 */
public class ContactsColumns extends BaseModel {
    public ContactsColumns() {
    }

    public ContactsColumns(String jsonString) {
        super(jsonString);
    }
}
