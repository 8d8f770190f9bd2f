package ru.telrenor.exhibition.event.ui.login;

/** Outcome of UserLoginTask. */
public enum AuthResult {
   AUHTORIZED,
   TWO_STEP,
   NOT_FOUND,
   ERROR
}
