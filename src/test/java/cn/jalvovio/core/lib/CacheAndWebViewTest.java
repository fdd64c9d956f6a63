/*
 * Robolectric tests for three client behaviours: uploads that cannot reach the server are kept as
 * CacheUrlStore files and replayed later, HttpGetTask sends a request again after an error status,
 * and the WebView binding flow reports its result through the client's listener.
 * OpenServerStub.stop() makes uploads fail, and start() is called whenever its openId, records or
 * bindings queries are needed. The HttpGetTask test uses an in-process HttpServer on the loopback
 * interface instead.
 */
package cn.jalvovio.core.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import cn.jalvovio.core.lib.api.http.HttpCallback;
import cn.jalvovio.core.lib.api.http.HttpGetTask;
import cn.jalvovio.core.lib.http.ApiUrls;
import cn.jalvovio.core.lib.request.CacheUrlStore;
import cn.jalvovio.core.lib.webview.MiaoCoreWebViewClient;
import cn.jalvovio.stub.server.OpenServerStub;

/** Issue 3, jobs 8 (cached requests) and 9 (WebView binding). */
@RunWith(RobolectricTestRunner.class)
public class CacheAndWebViewTest {

    /**
     * Only the systolic value changes between calls, so the two uploads (101 and 102) can be told
     * apart in the server's records by high_press.
     */
    private static void uploadPressure(int high) {
        OpenPlatformTest.upload(ApiUrls.bloodPressUploadUrl, 10012, "BP-23", "AA:02", "heart_rate", 60, "high_press", high,
                "low_press", 75, "measure_time", System.currentTimeMillis());
    }

    /** The store creates a request's file before it writes it: wait until the one cached request is written. */
    private static void awaitOneCachedRequest(CacheUrlStore store) {
        // Checking only the file count could see a file that was created but not yet written, so
        // the file's content must also be non-empty.
        TestApp.await(() -> store.getCacheFiles().size() == 1 && !store.readFile(store.getCacheFiles().get(0)).isEmpty());
    }

    @Test
    public void anUploadTheServerMissesIsCachedThenReplayedAndRemovedWhileDeleteAllEmptiesTheStore() {
        // The openId is obtained while the server is up, because the records are queried with it
        // at the end.
        String openId = OpenServerStub.start().openId(TestApp.APP_ID, Replies.newUser());
        CacheUrlStore store = CacheUrlStore.getInstance();
        // Clears files left by other tests, so "exactly one file" counts only this test's upload.
        MiaoCoreApplication.deleteAllCacheUrls();
        // With the server down the upload fails and is written to the store.
        OpenServerStub.stop();
        try {
            uploadPressure(101);
            awaitOneCachedRequest(store);
            // The first cached request is deleted before any replay, so it can never reach the
            // server.
            MiaoCoreApplication.deleteAllCacheUrls();
            assertEquals(0, store.getCacheFiles().size());
            uploadPressure(102);
            awaitOneCachedRequest(store);
        } finally {
            // In finally, so the server is back up even if an assertion above fails.
            OpenServerStub.start();
        }

        MiaoCoreApplication.sendCacheUrl();
        // The replay first sleeps 30 s; an interrupt only ends that wait, so the test need not sleep.
        String replay = MiaoCoreApplication.class.getName() + "$";
        // Retries until at least one such thread is found; each pass interrupts every match,
        // cutting short the replay's wait.
        TestApp.await(() -> {
            List<Thread> waiting = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(replay)))
                    .collect(Collectors.toList());
            waiting.forEach(Thread::interrupt);
            return !waiting.isEmpty();
        });
        // The replay removes each file once it is sent, so an empty store means the replay has
        // finished.
        TestApp.await(() -> store.getCacheFiles().isEmpty());
        List<JsonObject> sent = OpenServerStub.start().records(openId, "bloodpress");
        // The first upload was deleted before any replay: only the second reaches the server.
        assertEquals(Collections.singleton(102), sent.stream().map(r -> r.get("high_press").getAsInt()).collect(Collectors.toSet()));
    }

    @Test
    public void aRequestAnsweredWithAnErrorStatusIsSentAgain() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port; the URL below reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Only the first request gets 503, and every later one gets 200. Both send the 2-byte
            // body "{}", matching the length declared in the headers.
            ex.sendResponseHeaders(hits.getAndIncrement() == 0 ? 503 : 200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        List<String> heard = new CopyOnWriteArrayList<>();
        try {
            // run() is called on the test thread, and the assertions right after it expect every
            // callback to have fired by the time it returns.
            new HttpGetTask(1, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort(), 0,
                    new HttpCallback() {
                        public void onHttpResponseFail(int apiId, int mark, int errorType, String errorInfo, Object userData) {
                            heard.add("fail " + errorType);
                        }

                        public void onHttpResponseSuccess(int apiId, int mark, Object result, Object userData) {
                            heard.add("success");
                        }

                        public void onHttpResponseReTry(int apiId, int mark, int times, int maxTimes) {
                            heard.add("retry " + times);
                        }
                    }, null, false).run();
        } finally {
            server.stop(0);
        }
        // Exactly one retry, numbered 1, then success, with no fail callback; together with two
        // server hits this shows one resend after the 503.
        assertEquals(List.of("retry 1", "success"), heard);
        assertEquals(2, hits.get());
    }

    /** Plays Robolectric's non-browsing WebView: GETs the URL with the headers, follows redirects, reports the page finished. */
    private static String browse(WebView view, WebViewClient client, String url, Map<String, String> headers) throws IOException {
        while (true) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are handled by the loop, so every hop sends the headers and the final URL
            // is known.
            c.setInstanceFollowRedirects(false);
            headers.forEach(c::setRequestProperty);
            // Integer division groups the status codes, e.g. 302 / 100 = 3.
            if (c.getResponseCode() / 100 == 3) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                continue;
            }
            // HttpURLConnection throws IOException on a 4xx or 5xx status here, which fails the
            // test.
            try (InputStream in = c.getInputStream()) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                client.onPageFinished(view, url);
                return page;
            }
        }
    }

    @Test
    public void webViewBindLoadsTheSignedPageAndReportsSuccessWithTheDeviceNoOrFailure() throws IOException {
        String openId = OpenServerStub.start().openId(TestApp.APP_ID, Replies.newUser());
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        MiaoCoreWebViewClient client = MiaoCoreApplication.getMiaoWebViewClient(new WebViewClient());
        List<Object[]> results = new CopyOnWriteArrayList<>();
        // Each report is appended as {result, deviceNo} in arrival order; the indices asserted
        // below refer to this list.
        client.setWebBindResultNewListener((result, deviceNo) -> results.add(new Object[]{result, deviceNo}));
        view.setWebViewClient(client);

        // Robolectric's WebView only records the URL and the extra headers. They are reused for
        // every request that browse makes.
        MiaoCoreApplication.setDeviceSn(view, "device-35", "SC-35");
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        assertEquals("1", headers.get("plat"));
        // Takes the ticket from the form field in the loaded page. If the page has none, group(1)
        // throws IllegalStateException and the test fails.
        Matcher ticket = Pattern.compile("name=\"ticket\" value=\"(\\w+)\"")
                .matcher(browse(view, client, shadowOf(view).getLastLoadedUrl(), headers));
        ticket.find();
        // The confirm URL is built by hand with the ticket instead of submitting the form.
        String confirm = ApiUrls.deviceAuth2BindUrl + "/confirm?device_no=SCALE-9&ticket=" + ticket.group(1);
        browse(view, client, confirm, headers);
        assertArrayEquals(new Object[]{1, "SCALE-9"}, results.get(0));
        assertEquals("SCALE-9", OpenServerStub.start().bindings(openId).get(0).get("device_no").getAsString());
        assertEquals("SC-35", OpenServerStub.start().bindings(openId).get(0).get("device_sn").getAsString());
        // A page-finished report for the success URL adds a second, identical result; remove(1)
        // checks it and takes it out, so the next report lands at index 1 again.
        client.onPageFinished(view, ApiUrls.deviceAuth2BindUrl + "/success?device_sn=SC-35&device_no=SCALE-9");
        assertArrayEquals(new Object[]{1, "SCALE-9"}, results.remove(1));

        // Confirming again with the same ticket is reported as -1 with no device number.
        browse(view, client, confirm, headers);
        assertArrayEquals(new Object[]{-1, null}, results.get(1));
        // The WebView error code is passed through as the result: -2 with no device number.
        client.onReceivedError(view, -2, "unreachable", confirm);
        assertArrayEquals(new Object[]{-2, null}, results.get(2));
    }
}
