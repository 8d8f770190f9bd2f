package ru.telrenor.exhibition.event.ui.base;

/**
 * Implemented by the activities that receive server pushes, so the notifications service can
 * tell whether the user sees them right now.
 */
public interface ForegroundCheckInterface {
    boolean isForeground();
}
