/*
 * Empty subclass of the shared SplashActivity, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class SplashActivity extends ru.telrenor.exhibition.event.ui.SplashActivity {
}
