package ru.telrenor.exhibition.event.ui.slidingmenu;

/**
 * A content fragment that may veto leaving it, e.g. to ask about unsaved changes.
 */
public interface BackButtonHandler {
    boolean allowBackPressed();

    /**
     * Runs action now, or later once the user agrees to leave.
     */
    void onBackPressed(Runnable action);
}
