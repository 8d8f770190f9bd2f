package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a role the way UserRole.parse does: case-insensitive, unknown or null gives GUEST.
 */
public class UserRoleDeserializer extends JsonDeserializer<UserRole> {

    @Override
    public UserRole deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return UserRole.parse(parser.getValueAsString());
    }

    @Override
    public UserRole getNullValue(DeserializationContext context) {
        return UserRole.GUEST;
    }
}
