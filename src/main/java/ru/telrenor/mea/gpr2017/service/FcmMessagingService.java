package ru.telrenor.mea.gpr2017.service;

/**
 * Adds nothing; the push receiving service behavior is inherited unchanged.
 */
public class FcmMessagingService extends ru.telrenor.exhibition.event.service.Notifications.FcmMessagingService {
}
