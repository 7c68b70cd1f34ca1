/*
 * Writes the device ID and the deferred-check flag into the private prefs file that LinkApi also
 * reads. Each write uses apply, which updates the in-memory prefs at once and finishes the disk
 * write later, so LinkApi's next request already sees the new value.
 */
package com.quarono.lib;

import android.content.Context;
import android.content.SharedPreferences;

/** Writes the values that QuaroNo reads from the prefs chottu_prefs. */
public final class LinkStorage {
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("chottu_prefs", Context.MODE_PRIVATE);
  }

  public static void storeDeviceId(Context context, String deviceId) {
    prefs(context).edit().putString("device_id", deviceId).apply();
  }

  public static void clearDeviceId(Context context) {
    prefs(context).edit().remove("device_id").apply();
  }

  /** Marks the deferred check as done, so that it runs once. */
  public static void runDeferredCheck(Context context) {
    prefs(context).edit().putBoolean("deferred_check_done", true).apply();
  }
}
