/*
 * Empty subclass of the shared LandingActivity, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class LandingActivity extends ru.telrenor.exhibition.event.ui.landing.LandingActivity {

}
