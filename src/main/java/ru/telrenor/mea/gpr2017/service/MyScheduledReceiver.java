/*
 * Empty subclass of the shared alerts MyScheduledReceiver, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.service;

public class MyScheduledReceiver extends ru.telrenor.exhibition.event.ui.alerts.MyScheduledReceiver {
}
