/*
 * Drives QuaroNo's public calls end to end against an in-process LinkServer. The class starts that
 * server once on a free port and points the client at it through the quarono.api.url property.
 * QuaroNo keeps a static instance and a shared executor, so each test first waits for the pool to
 * go idle and then clears the instance. Results arrive through QuaroNoTask listeners, which run
 * only when the Robolectric main looper is idled, so waitUntil idles it on every poll.
 */
package com.quarono.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import linkserver.LinkServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through QuaroNo's public calls, against the stand-in link service. */
@RunWith(RobolectricTestRunner.class)
public class QuaroNoTest {
  /**
   * The server accepts only this key, so any other key gets 401, which the wrong-key test relies
   * on.
   */
  private static final String KEY = "test-key";
  private static final Uri DESTINATION = Uri.parse("https://shop.example/item/7");
  private static LinkServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // The server lives for the whole class, so links persist between tests, and each fixed path
    // such as promo or taken is used by only one test.
    server = new LinkServer(0, KEY);
    System.setProperty("quarono.api.url", server.url());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void reset() throws Exception {
    // Work left on the pool by the last test would act on the new instance.
    waitUntil(() -> ((ThreadPoolExecutor) QuaroNo.executorService).getActiveCount() == 0);
    // Within a test the prefs file survives this reset, so a later init finds the stored device
    // ID.
    QuaroNo.instance = null;
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // The wait returns silently after 10 seconds whether or not the condition holds, so callers
    // must assert afterwards.
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private static <T> T await(QuaroNo.QuaroNoTask<T> task) throws Exception {
    CompletableFuture<T> future = new CompletableFuture<>();
    task.addOnSuccessListener(future::complete).addOnFailureListener(future::completeExceptionally);
    waitUntil(future::isDone);
    // A failed task surfaces as ExecutionException with the task's exception as its cause, while a
    // task still pending after the 10-second wait makes this zero-wait get throw TimeoutException
    // directly.
    return future.get(0, TimeUnit.SECONDS);
  }

  private static void initialize() throws Exception {
    QuaroNo.init(context(), KEY);
    // On a first run init finishes in the background, so this polls isInitialized.
    waitUntil(QuaroNo::isInitialized);
  }

  private static DynamicLink createLink() throws Exception {
    return await(QuaroNo.createDynamicLink().setLink(DESTINATION).setDomain("go.example").build());
  }

  @Test
  public void initFetchesStoresAndRegistersTheDeviceIdOnce() throws Exception {
    initialize();
    String deviceId = QuaroNo.getDeviceId();
    assertNotNull(deviceId);
    assertTrue(server.registeredDevices.contains(deviceId));

    QuaroNo.instance = null;
    QuaroNo.init(context(), KEY);
    assertTrue(QuaroNo.isInitialized());
    assertEquals(deviceId, QuaroNo.getDeviceId());
  }

  @Test
  public void initWithAWrongApiKeyStaysUninitialized() throws Exception {
    // LinkServer answers 401 to this key, so no device ID is obtained, and the app-link call must
    // fail with a TimeoutException rather than hang.
    QuaroNo.init(context(), "wrong-key");
    ExecutionException e = assertThrows(ExecutionException.class, () -> await(QuaroNo.getAppLinkData(new Intent())));
    assertTrue(e.getCause() instanceof TimeoutException);
    assertFalse(QuaroNo.isInitialized());
    assertNull(QuaroNo.getDeviceId());
  }

  @Test
  public void createDynamicLinkSendsEveryField() throws Exception {
    initialize();
    DynamicLink link = await(QuaroNo.createDynamicLink().setLink(DESTINATION).setDomain("go.example")
        .setSelectedPath("promo").setLinkName("Promo").setUtmSource("mail").setUtmMedium("email")
        .setUtmCampaign("spring").setUtmContent("banner").setUtmTerm("shoes").setSocialTitle("Title")
        .setSocialDescription("Text").setSocialImageUrl("https://img.example/a.png")
        .androidBehavior(DynamicLink.BEHAVIOR_BROWSER).iosBehavior(DynamicLink.BEHAVIOR_APP).build());

    // LinkServer builds the short URL as https, the domain, then the selected path.
    assertEquals("https://go.example/promo", link.getUri().toString());
    assertEquals(DESTINATION, link.getLongUri());
    // Both maps come from Gson, so the numbers are Doubles on each side and compare equal to what
    // the server parsed from the request.
    Map<?, ?> expected = new Gson().fromJson("{destination_url: 'https://shop.example/item/7', domain: 'go.example',"
        + " selected_path: promo, link_name: Promo, utm_source: mail, utm_medium: email, utm_campaign: spring,"
        + " utm_content: banner, utm_term: shoes, social_title: Title, social_description: Text,"
        + " social_image_url: 'https://img.example/a.png', android_behavior: 1, ios_behavior: 2,"
        + " short_url: 'https://go.example/promo'}", Map.class);
    assertEquals(expected, server.links.get("promo"));
  }

  @Test
  public void createDynamicLinkRefusesAMissingDomainAndATakenPath() throws Exception {
    initialize();
    DynamicLink.Builder noDomain = QuaroNo.createDynamicLink().setLink(DESTINATION);
    // A missing domain is refused by build itself, before any request, as a thrown exception
    // rather than a failed task.
    assertThrows(IllegalArgumentException.class, noDomain::build);

    DynamicLink.Builder taken = QuaroNo.createDynamicLink().setLink(DESTINATION).setDomain("go.example")
        .setSelectedPath("taken");
    // The same builder is built twice. The first build claims the path, the second gets 409, and
    // the server's message ends the failure's message.
    await(taken.build());
    ExecutionException e = assertThrows(ExecutionException.class, () -> await(taken.build()));
    assertTrue(e.getCause().getMessage().endsWith("API Message: The path taken is already taken"));
  }

  @Test
  public void getAppLinkDataResolvesTheIntentsLink() throws Exception {
    initialize();
    Uri shortLink = createLink().getUri();

    QuaroNo.AppLinkData data = await(QuaroNo.getAppLinkData(new Intent(Intent.ACTION_VIEW, shortLink)));
    assertEquals(DESTINATION, data.getLink());
    assertEquals(shortLink, data.getShortLink());
    // The server answers 404 for a link it never created, and QuaroNo turns that into a null
    // result rather than a failure.
    assertNull(await(QuaroNo.getAppLinkData(new Intent(Intent.ACTION_VIEW, Uri.parse("https://go.example/none")))));
  }

  @Test
  public void getAppLinkDataFindsTheDeferredLinkOnce() throws Exception {
    initialize();
    Uri shortLink = createLink().getUri();
    // click records the short URL under the caller's address on LinkServer, and an Intent without
    // data then asks for the deferred link, which the server finds by that address.
    assertEquals(DESTINATION.toString(), click(shortLink));

    QuaroNo.AppLinkData data = await(QuaroNo.getAppLinkData(new Intent()));
    assertEquals(DESTINATION, data.getLink());
    assertEquals(shortLink, data.getShortLink());

    click(createLink().getUri());
    // The server holds a newer click here, so this null shows that QuaroNo does not ask for a
    // deferred link a second time.
    assertNull(await(QuaroNo.getAppLinkData(new Intent())));
  }

  /** Opens the short link on the stand-in, as a browser would, and returns where it redirects. */
  private static String click(Uri shortLink) throws Exception {
    // LinkServer serves GET lookups by path alone, and the link's own domain is not served
    // locally, so only the path is sent.
    HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + shortLink.getPath()).openConnection();
    // With redirects off, the 302 and its Location header can be read instead of fetching the
    // destination.
    connection.setInstanceFollowRedirects(false);
    assertEquals(302, connection.getResponseCode());
    return connection.getHeaderField("Location");
  }

  @Test
  public void getAppLinkDataFromUriResolvesTheUri() throws Exception {
    initialize();
    Uri shortLink = createLink().getUri();

    QuaroNo.AppLinkData data = await(QuaroNo.getAppLinkDataFromUri(shortLink));
    assertEquals(DESTINATION, data.getLink());
    assertEquals(shortLink, data.getShortLink());
  }

  @Test
  public void deviceIdCallsKeepTheIdAndApiKey() throws Exception {
    initialize();
    assertEquals(KEY, QuaroNo.getApiKey());
    QuaroNo.updateDeviceId("device-7");
    assertEquals("device-7", QuaroNo.getDeviceId());
    QuaroNo.removeDeviceId();
    assertNull(QuaroNo.getDeviceId());

    // Unlike update and remove, which change the ID at once, this fetches a new ID with the token
    // and registers it in the background, hence the polling.
    QuaroNo.retrieveDeviceId(context(), "integrity-token");
    BooleanSupplier registered = () -> QuaroNo.getDeviceId() != null
        && server.registeredDevices.contains(QuaroNo.getDeviceId());
    waitUntil(registered);
    assertTrue(registered.getAsBoolean());
  }

  @Test
  public void listenersFireOnceAndOnlyForTheOutcome() throws Exception {
    initialize();
    List<Object> calls = new ArrayList<>();
    QuaroNo.QuaroNoTask<String> succeeded = new QuaroNo.QuaroNoTask<>();
    succeeded.triggerSuccess("done");
    succeeded.addOnSuccessListener(calls::add).addOnFailureListener(calls::add);
    Exception failure = new Exception("failed");
    QuaroNo.QuaroNoTask<String> failed = new QuaroNo.QuaroNoTask<>();
    failed.triggerFailure(failure);
    failed.addOnSuccessListener(calls::add).addOnFailureListener(calls::add);
    QuaroNo.QuaroNoTask<String> failedUnheard = new QuaroNo.QuaroNoTask<>();
    failedUnheard.addOnSuccessListener(calls::add);
    failedUnheard.triggerFailure(failure);

    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("done", failure), calls);
  }
}
