/*
 * Empty subclass of the shared SlidingMenuActivity, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class SlidingMenuActivity extends ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity {

}
