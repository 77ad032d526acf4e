package org.quarolio.MsgConnect;

/**
 * Debug output of the library. Set the system property MsgConnect.debug to true to see it.
 */
public class MCGlobals {

  public static boolean DEBUG = Boolean.getBoolean("MsgConnect.debug");

  public static void DEBUG_PRINTLN(String s) {
    if (DEBUG)
      System.err.println(s);
  }

  public static void DEBUG_STACKTRACE(Throwable e) {
    if (DEBUG && e != null)
      e.printStackTrace();
  }
}
