/*
 * Empty subclass of the shared alerts MessageBox, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class MessageBox extends ru.telrenor.exhibition.event.ui.alerts.MessageBox {
}
