/*
 * User roles with numeric codes 0 to 7 in declaration order, parsed from strings and mapped to
 * string resource ids.
 */
package ru.telrenor.exhibition.event.model;

import ru.telrenor.mea.gpr2017.R;

public enum UserRole {
    TUTOR(0),
    CURATOR(1),
    MODERATOR(2),
    PARTICIPANT(3),
    SPEAKER(4),
    GUEST(5),
    CHATMODERATOR(6),
    EXPERT(7);

    int value;

    UserRole(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Upper-cases the input before valueOf, so "speaker" parses. An unknown name or a null string
     * throws inside the try and yields GUEST.
     */
    public static UserRole parse(String string)
    {
        UserRole role;
        try{
            role = valueOf(string.toUpperCase());
        }catch(Exception ex)
        {
            role = GUEST;
        }
        return role;
    }

    /**
     * SPEAKER and EXPERT share role_expert; GUEST and CHATMODERATOR both fall to the default
     * role_guest.
     */
    public int getStringId(){
        int id;
        switch(this){
            case TUTOR: id = R.string.role_tutor; break;
            case CURATOR: id = R.string.role_curator; break;
            case MODERATOR: id = R.string.role_moderator; break;
            case PARTICIPANT: id = R.string.role_participant; break;
            case SPEAKER:
            case EXPERT: id = R.string.role_expert; break;
            default: id = R.string.role_guest;
        }

        return id;
    }
}
