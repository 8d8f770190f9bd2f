package ru.telrenor.mea.gpr2017;

/**
 * Permission name strings; C2D_MESSAGE is prefixed with this application's package name.
 */
public final class Manifest {
  public static final class permission {
    /** Permission required to receive messaging between the application and GCM servers.
     */
    public static final String C2D_MESSAGE = "ru.telrenor.mea.gpr2017.permission.C2D_MESSAGE";
  }
}
