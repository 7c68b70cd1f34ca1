/*
 * Creates short links through a remote link API and pairs each returned short URI with the
 * destination URI it points to. Builder collects a destination, a required domain, per-platform
 * behaviors and optional tracking and social-preview fields. build() validates these on the
 * calling thread and passes a parameter map to a background worker. The worker waits for SDK
 * initialization, calls LinkApi.createLink, and completes the returned task with either a
 * DynamicLink or an exception. A Builder can only be constructed after QuaroNo.init() has created
 * the singleton.
 */
package com.quarono.lib;

import android.content.Context;
import android.net.Uri;

import com.quarono.lib.network.ChottuApiClient;
import com.quarono.lib.network.LinkApi;

import java.util.HashMap;
import java.util.Map;

public class DynamicLink {
  /**
   * These values are sent as android_behavior and ios_behavior, and the builder defaults both
   * platforms to BEHAVIOR_APP.
   */
  public static final int BEHAVIOR_BROWSER = 1;
  public static final int BEHAVIOR_APP = 2;
  /**
   * Upper bound on how long background work polls for initialization, shared with QuaroNo's
   * link-resolution tasks; with the 100 ms sleep this allows about 30 checks.
   */
  static final long INIT_TIMEOUT_MS = 3000;

  private final Uri shortUri;
  /**
   * The destination the builder was given, as opposed to the short URI returned by the API.
   */
  private final Uri longUri;

  public DynamicLink(Uri shortUri, Uri longUri) {
    this.shortUri = shortUri;
    this.longUri = longUri;
  }

  public Uri getUri() {
    return shortUri;
  }

  public Uri getLongUri() {
    return longUri;
  }

  public static class Builder {
    private Uri link;
    private String domain;
    private final Context context;

    private String utmSource;
    private String utmMedium;
    private String utmCampaign;
    private String linkName;
    private String socialTitle;
    private String socialDescription;
    private String socialImageUrl;
    private String utmContent;
    private String utmTerm;
    private String selectedPath;
    /**
     * Sent unchanged; no check restricts it to the two BEHAVIOR constants.
     */
    private int androidBehavior = DynamicLink.BEHAVIOR_APP;
    private int iosBehavior = DynamicLink.BEHAVIOR_APP;

    public Builder(Context context) {
      // Only checks that the singleton exists, not that initialization has finished; build() waits
      // for that separately.
      if (QuaroNo.instance == null) {
        throw new IllegalStateException("QuaroNo must be initialized before creating a dynamic link. " +
            "Call QuaroNo.init().");
      }
      // Keeps the application context so that a builder created from an Activity does not hold
      // that Activity.
      this.context = context.getApplicationContext();
    }

    public Builder androidBehavior(int behavior) {
      this.androidBehavior = behavior;
      return this;
    }

    /**
     * Both required-field checks throw synchronously on the caller's thread, before any task
     * exists, so invalid input never reaches a failure listener.
     */
    public QuaroNo.QuaroNoTask<DynamicLink> build() {
      // Validate required fields
      if (link == null) {
        throw new IllegalArgumentException("Destination link (setLink) cannot be null.");
      }
      if (domain == null || domain.isEmpty()) {
        throw new IllegalArgumentException("Domain (setDomain) cannot be null or empty.");
      }

      // The map is filled before the worker is submitted, so setter calls made after build() do
      // not change the request parameters.
      final Map<String, Object> params = new HashMap<>();
      params.put("destination_url", link.toString());

      if (domain != null && !domain.isEmpty()) params.put("domain", domain);
      // Both behaviors are always sent, even when left at their defaults.
      params.put("android_behavior", androidBehavior);
      params.put("ios_behavior", iosBehavior);

      // Null and empty optional fields are both left out of the map rather than sent as blank
      // values.
      if (utmSource != null && !utmSource.isEmpty()) params.put("utm_source", utmSource);
      if (utmMedium != null && !utmMedium.isEmpty()) params.put("utm_medium", utmMedium);
      if (utmCampaign != null && !utmCampaign.isEmpty())
        params.put("utm_campaign", utmCampaign);
      if (utmContent != null && !utmContent.isEmpty()) params.put("utm_content", utmContent);
      if (utmTerm != null && !utmTerm.isEmpty()) params.put("utm_term", utmTerm);
      if (selectedPath != null && !selectedPath.isEmpty())
        params.put("selected_path", selectedPath);
      if (linkName != null && !linkName.isEmpty()) params.put("link_name", linkName);

      if (socialTitle != null && !socialTitle.isEmpty())
        params.put("social_title", socialTitle);
      if (socialDescription != null && !socialDescription.isEmpty())
        params.put("social_description", socialDescription);
      if (socialImageUrl != null && !socialImageUrl.isEmpty())
        params.put("social_image_url", socialImageUrl);
      final QuaroNo.QuaroNoTask<DynamicLink> task = new QuaroNo.QuaroNoTask<>();

      // Runs on the shared cached pool, so each build() call gets its own worker and the caller
      // never blocks on the initialization wait or the network.
      QuaroNo.executorService.submit(() -> {
        try {
          long initStartTime = System.currentTimeMillis();
          // Polls every 100 ms; if init finishes at 450 ms, the check at about 500 ms ends the
          // loop, while an init that never finishes ends it after roughly 3000 ms.
          while (!QuaroNo.isInitialized() && (System.currentTimeMillis() - initStartTime < INIT_TIMEOUT_MS)) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ie) {
              // Restores the interrupt flag before failing the task, so the pool thread still
              // reports that it was interrupted.
              Thread.currentThread().interrupt();
              task.triggerFailure(new Exception("Link creation interrupted while waiting for SDK init", ie));
              return;
            }
          }

          // Rechecked because the loop also ends on timeout; only a true result here lets the
          // request go out.
          if (!QuaroNo.isInitialized()) {
            task.triggerFailure(new java.util.concurrent.TimeoutException("QuaroNo SDK initialization timed out (" + INIT_TIMEOUT_MS + "ms) before link creation."));
            return;
          }

          // Proceed with API call if initialized
          final ChottuApiClient.CreateLinkResponse response = LinkApi.createLink(context, params);

          // A response with a null or empty short_url counts as a failure even though the call
          // itself returned normally.
          if (response.short_url != null && !response.short_url.isEmpty()) {
            // The long URI is the builder's link field as read at this moment, not a value
            // captured before submission.
            task.triggerSuccess(new DynamicLink(Uri.parse(response.short_url), link));
          } else {
            String errorMessage = "Failed to create short link. API response was invalid or did not contain a short_url.";
            // The API's message is appended only when it is present.
            if (response.message != null) {
              errorMessage += " API Message: " + response.message;
            }
            task.triggerFailure(new Exception(errorMessage));
          }
        } catch (Exception e) {
          // Any exception thrown inside the worker completes the task as a failure instead of
          // escaping to the pool.
          task.triggerFailure(e);
        }
      });
      // Returned immediately; listeners attached later still fire because the task keeps its
      // outcome.
      return task;
    }

    // Method for iOS behavior
    public Builder iosBehavior(int behavior) {
      this.iosBehavior = behavior;
      return this;
    }

    public Builder setDomain(String domain) {
      // Required; build() rejects a null or empty value.
      this.domain = domain;
      return this;
    }

    public Builder setLink(Uri link) {
      // Required; build() rejects null, and its string form becomes destination_url.
      this.link = link;
      return this;
    }

    public Builder setLinkName(String name) {
      this.linkName = name;
      return this;
    }

    public Builder setSelectedPath(String path) {
      this.selectedPath = path;
      return this;
    }

    public Builder setSocialDescription(String desc) {
      this.socialDescription = desc;
      return this;
    }

    public Builder setSocialImageUrl(String url) {
      this.socialImageUrl = url;
      return this;
    }

    public Builder setSocialTitle(String title) {
      this.socialTitle = title;
      return this;
    }

    public Builder setUtmCampaign(String campaign) {
      this.utmCampaign = campaign;
      return this;
    }

    public Builder setUtmContent(String content) {
      this.utmContent = content;
      return this;
    }

    public Builder setUtmMedium(String medium) {
      this.utmMedium = medium;
      return this;
    }

    public Builder setUtmSource(String source) {
      this.utmSource = source;
      return this;
    }

    public Builder setUtmTerm(String term) {
      this.utmTerm = term;
      return this;
    }
  }
}
