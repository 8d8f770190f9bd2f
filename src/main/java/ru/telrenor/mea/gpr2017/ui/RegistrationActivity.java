/*
 * Empty subclass of the shared RegistrationActivity, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class RegistrationActivity extends ru.telrenor.exhibition.event.ui.login.RegistrationActivity {
}
