/*
 * Empty subclass, in this app's package, of the shared notifications MessageBroadcastReceiver;
 * inherits everything.
 */
package ru.telrenor.mea.gpr2017.service;

public class MessageBroadcastReceiver extends ru.telrenor.exhibition.event.service.Notifications.MessageBroadcastReceiver {
}
