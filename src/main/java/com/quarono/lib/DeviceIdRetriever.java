/*
 * Starts an asynchronous Play Integrity token request tied to a fresh random nonce and hands the
 * finished task to the given DeviceIdCallback; retrieve returns before any result exists.
 */
package com.quarono.lib;

import android.content.Context;
import android.util.Base64;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import java.security.SecureRandom;

/** Asks Play Integrity for a token and hands the outcome to the callback. */
public class DeviceIdRetriever {
  public void retrieve(Context context, DeviceIdCallback callback) {
    byte[] bytes = new byte[24];
    new SecureRandom().nextBytes(bytes);
    // 24 bytes encode to exactly 32 characters, so dropping padding loses nothing, and the flags
    // give one URL-safe line.
    String nonce = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    IntegrityManagerFactory.create(context)
        .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
        .addOnCompleteListener(callback);
  }
}
