/*
 * Sends one JSON POST per call, to BASE_URL or to the quarono.api.url system property when it is
 * set, and parses the reply into the caller's type with Gson. Each call opens and disconnects its
 * own HttpURLConnection, so an instance holds only the API key and can be reused. A status of 400
 * or above throws nothing: the error body is parsed into the same type, and callers tell failure
 * by which fields come back.
 */
package com.quarono.lib.network;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** JSON over HTTP to the link service. An error status gives the server's JSON body too. */
public class ChottuApiClient {
  /** The service's address; the system property quarono.api.url overrides it. */
  public static final String BASE_URL = "https://api.quarono.com";
  private static final Gson GSON = new Gson();

  private final String apiKey;

  public ChottuApiClient(String apiKey) {
    this.apiKey = apiKey;
  }

  public <T> T post(String path, Object body, Class<T> type) throws IOException {
    // The property is read on every call, so it can be set after the client is constructed.
    URL url = new URL(System.getProperty("quarono.api.url", BASE_URL) + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // With a null key the header is left out entirely.
      if (apiKey != null) connection.setRequestProperty("X-API-Key", apiKey);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
      }
      // getErrorStream can be null when an error reply has no body, and then the method returns
      // null instead of throwing.
      InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
      if (in == null) return null;
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        return GSON.fromJson(reader, type);
      }
    } finally {
      connection.disconnect();
    }
  }

  public static class ResolveLinkResponse {
    public String destination_url;
    public String short_url;
  }

  public static class CreateLinkResponse {
    public String short_url;
    public String message;
  }
}
