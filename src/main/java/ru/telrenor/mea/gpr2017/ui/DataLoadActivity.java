/*
 * Empty subclass of the shared DataLoadActivity, declared in this app's package.
 */
package ru.telrenor.mea.gpr2017.ui;

public class DataLoadActivity extends ru.telrenor.exhibition.event.ui.dataload.DataLoadActivity {
}
