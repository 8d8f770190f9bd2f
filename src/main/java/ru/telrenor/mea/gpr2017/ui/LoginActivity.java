/*
 * Empty subclass of the shared LoginActivity, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class LoginActivity extends ru.telrenor.exhibition.event.ui.login.LoginActivity {
}
