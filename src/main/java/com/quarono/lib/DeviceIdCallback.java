/*
 * Passes the outcome of a Play Integrity token request on to QuaroNo.retrieveDeviceId: the token
 * when the task succeeded, null when it failed.
 */
package com.quarono.lib;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

/** Fetches the device ID with the integrity token, or without one when the request failed. */
public class DeviceIdCallback implements OnCompleteListener<IntegrityTokenResponse> {
  private final Context context;

  public DeviceIdCallback(Context context) {
    this.context = context;
  }

  @Override
  public void onComplete(Task<IntegrityTokenResponse> task) {
    // On failure the task's exception is dropped, and null is its only trace.
    QuaroNo.retrieveDeviceId(context, task.isSuccessful() ? task.getResult().token() : null);
  }
}
