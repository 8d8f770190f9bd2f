/*
 * Holds one public constant, a log tag string for notifications.
 */
package ru.telrenor.exhibition.event.service.Notifications;

public class ArgumentNames {
    public static final String TAG = "SBE/Notifications";
}
