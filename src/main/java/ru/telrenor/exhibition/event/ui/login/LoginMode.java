package ru.telrenor.exhibition.event.ui.login;

/** How UserLoginTask signs the user in. */
public enum LoginMode {
   RegisteredUser,
   Facebook,
   Guest
}
