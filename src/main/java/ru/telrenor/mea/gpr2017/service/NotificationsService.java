/*
 * Empty subclass of the shared NotificationsService, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.service;

public class NotificationsService extends ru.telrenor.exhibition.event.service.Notifications.NotificationsService {
}
