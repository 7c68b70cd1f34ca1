/*
 * Wraps each service endpoint in a static call that reads the API key and device ID from
 * chottu_prefs on every call, so a value written by LinkStorage applies to the very next request.
 * Each call builds a new ChottuApiClient and blocks on network I/O, which Android does not allow
 * on the main thread. Because error replies are parsed like successes, a refusal shows as null or
 * empty fields, and only transport failures throw.
 */
package com.quarono.lib.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The link service's calls, sent with the API key and device ID that QuaroNo stored. */
public final class LinkApi {
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("chottu_prefs", Context.MODE_PRIVATE);
  }

  private static ChottuApiClient client(Context context) {
    return new ChottuApiClient(prefs(context).getString("api_key", null));
  }

  private static Map<String, Object> deviceBody(Context context) {
    Map<String, Object> body = new HashMap<>();
    // With no stored ID the value is null, and Gson's default leaves null map entries out, so the
    // body becomes {}.
    body.put("device_id", prefs(context).getString("device_id", null));
    return body;
  }

  /** Returns the ID that the service issues, or null when it refuses. */
  public static String fetchDeviceId(Context context, String integrityToken) throws IOException {
    Map<String, Object> body = new HashMap<>();
    body.put("integrity_token", integrityToken);
    // A raw Map accepts any JSON reply, and an error body simply lacks device_id, which gives null
    // below.
    Map<?, ?> response = client(context).post("/device", body, Map.class);
    Object deviceId = response == null ? null : response.get("device_id");
    // toString also covers a non-string JSON value, such as a number that Gson reads as a Double.
    return deviceId == null ? null : deviceId.toString();
  }

  /** Failures are swallowed: registration runs in the background. */
  public static void registerDevice(Context context) {
    try {
      // The reply is ignored, so an error status is as silent as an IOException.
      client(context).post("/device/register", deviceBody(context), Map.class);
    } catch (IOException ignored) {
    }
  }

  public static ChottuApiClient.CreateLinkResponse createLink(Context context, Map<String, Object> params)
      throws IOException {
    ChottuApiClient.CreateLinkResponse response =
        client(context).post("/links", params, ChottuApiClient.CreateLinkResponse.class);
    // An empty reply body becomes a response with both fields null, so this method never returns
    // null.
    return response != null ? response : new ChottuApiClient.CreateLinkResponse();
  }

  /** A null uri asks for the deferred link of this device. */
  public static ChottuApiClient.ResolveLinkResponse resolveLink(Context context, Uri uri) throws IOException {
    Map<String, Object> body = deviceBody(context);
    // With a null uri the link key is left out, not sent as null.
    if (uri != null) body.put("link", uri.toString());
    return client(context).post("/links/resolve", body, ChottuApiClient.ResolveLinkResponse.class);
  }
}
