/*
 * Empty subclass of the shared EventApplication, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class EventApplication extends ru.telrenor.exhibition.event.application.EventApplication {

}
