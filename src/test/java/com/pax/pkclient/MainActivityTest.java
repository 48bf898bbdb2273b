/*
 * Runs MainActivity under Robolectric against an HTTP server on a free loopback port: /check gives
 * scripted key=value answers and /PkClient.apk gives the update package. The server's /check URL
 * goes into the system property that CommFunc.aw_endecrypt returns. Helpers drive the main looper
 * until a started intent, a dialog with a given title or another condition turns up. Each test
 * then checks status text, extras, loaded pages and dialogs.
 */
package com.pax.pkclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed bytes; the update test compares the saved file and the bar's max and progress with
     * their length.
     */
    private static final byte[] APK = "a small update package".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    /** The answers of the check, one a request, the last one repeated; null answers 404. */
    private List<String> answers = new ArrayList<>();
    /**
     * Counts /check requests and also indexes answers, so once the list runs out the last answer
     * repeats.
     */
    private int asked;
    /** The update package served at downloadurl; null answers 404. */
    private byte[] apk = APK;
    /** Holds the check's answers back until it is counted down. */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> {
            try {
                // Blocks only the server's handler thread, not the activity, so a test can attach
                // listeners before any answer arrives.
                hold.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            // With four answers, requests 0 to 3 get each in turn and a fifth gets the fourth
            // again; asked++ runs only when the list is not empty.
            String answer = answers.isEmpty() ? null : answers.get(Math.min(asked++, answers.size() - 1));
            reply(exchange, answer == null ? null : answer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/PkClient.apk", exchange -> reply(exchange, apk));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // aw_endecrypt returns this value for any arguments, so the app's server attempts all
        // arrive here as /check requests.
        System.setProperty("pkclient.server", base + "/check");
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once; each test gets a new server and port.
        server.stop(0);
    }

    /** Answers 200 with the body, or 404 where there is none. */
    private static void reply(HttpExchange exchange, byte[] body) throws java.io.IOException {
        // Length -1 tells HttpServer that no body follows; for 200 the exact length is sent.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private String answer(int versionCode, int isStartAd) {
        // Builds a check answer with one key per line; the tests use versionCode 2 to get an
        // update offer and 1 to go straight on, and isStartAd 1 to get the ad screen.
        return "site=" + base + "/portal\nversionName=1.1\nversionCode=" + versionCode + "\nversionDes=修复若干问题\n"
                + "downloadurl=" + base + "/PkClient.apk\nisStartAd=" + isStartAd + "\nStartAdurl=" + base + "/ad\n";
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms of looper time plus 50 ms of real sleep, which gives the
        // server and download threads time; it then fails if the condition still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static MainActivity launch() {
        // setup() takes the activity through create to resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Waits for the screen that the activity starts next, of the given class, skipping the others. */
    private static Intent started(Activity activity, Class<?> next) throws InterruptedException {
        Intent[] found = new Intent[1];
        until(() -> {
            // Drains started intents in order until one names the wanted class; the others are
            // dropped.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(next.getName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Dialog dialogTitled(int titleId, String title) throws InterruptedException {
        until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checking the title text means a dialog that is not showing, or another dialog, does
            // not count.
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(titleId);
            return shown != null && title.equals(shown.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String pageOf(Activity activity) {
        // HomeActivity.showPage sets a WebView as the whole content, so it is the first child of
        // the content frame.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void showsStatusAndSpinnerAtStart() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_Connect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_Connect).getVisibility());
    }

    @Test
    public void checkGivesSiteAndEntersPortal() throws Exception {
        answers.add(answer(1, 0));
        MainActivity activity = launch();
        Intent home = started(activity, HomeActivity.class);
        TextView status = activity.findViewById(R.id.textView_Connect);
        assertEquals("获取成功，最新网址：" + base + "/portal", status.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_Connect).getVisibility());
        assertTrue(activity.isFinishing());
        assertEquals(base + "/portal", home.getStringExtra("site"));
        assertEquals(base + "/portal", pageOf(Robolectric.buildActivity(HomeActivity.class, home).setup().get()));
    }

    @Test
    public void failingServersAreSkippedInTurn() throws Exception {
        // Server 1 answers 404, the next two give no site or a versionCode that is not a number,
        // and server 4 succeeds; the latch holds every answer back until the listener is attached.
        answers.addAll(Arrays.asList(null, "versionCode=9", "site=" + base + "/old\nversionCode=new", answer(1, 0)));
        hold = new CountDownLatch(1);
        MainActivity activity = launch();
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.textView_Connect)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        hold.countDown();
        started(activity, HomeActivity.class);
        // One request per server: four tries for four answers.
        assertEquals(4, asked);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(" [1] 号 服务器：获取地址失败，自动更换服务器...",
                "正在连接 [2] 号 服务器...", " [2] 号 服务器：获取地址失败，自动更换服务器...", "正在连接 [3] 号 服务器...",
                "正在连接 [4] 号 服务器...", "获取成功，最新网址：" + base + "/portal")));
    }

    @Test
    public void allServersFailingEntersDefaultPortal() throws Exception {
        // The null answer repeats, so every request gets 404.
        answers.add(null);
        assertEquals("https://www.portal.example", started(launch(), HomeActivity.class).getStringExtra("site"));
        // Six failed requests happen before the app falls back to its built-in portal address.
        assertEquals(6, asked);
    }

    @Test
    public void newerVersionOffersUpdateAndLaterEntersPortal() throws Exception {
        // Version code 2 brings up the update offer; the left button declines and still leads to
        // the portal.
        answers.add(answer(2, 0));
        MainActivity activity = launch();
        Dialog offer = dialogTitled(R.id.textView_Title, "更新提示");
        assertEquals("修复若干问题\n\n是否更新？", ((TextView) offer.findViewById(R.id.textView_Des)).getText().toString());
        assertEquals("立即更新", ((TextView) offer.findViewById(R.id.button_right)).getText().toString());
        offer.findViewById(R.id.button_left).performClick();
        assertEquals(base + "/portal", started(activity, HomeActivity.class).getStringExtra("site"));
        assertTrue(!offer.isShowing());
    }

    @Test
    public void updateDownloadsAndStartsInstaller() throws Exception {
        answers.add(answer(2, 0));
        MainActivity activity = launch();
        dialogTitled(R.id.textView_Title, "更新提示").findViewById(R.id.button_right).performClick();
        Dialog progress = dialogTitled(R.id.textView_Title_progress, "正在下载...");
        // The installer is started for a result, so it is taken from the for-result queue and not
        // found by started().
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        ProgressBar bar = progress.findViewById(R.id.progressBar);
        assertEquals(APK.length, bar.getMax());
        assertEquals(APK.length, bar.getProgress());
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "PkClient.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.pax.pkclient.fileprovider/cache/PkClient.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Builds a separate dialog to check that the max and current values set on the Builder
        // before create() reach its bar.
        ProgressBar early = new MyProgressDialogAdapter.Builder(activity).setProgressMax(8).setProgressCur(3).create()
                .findViewById(R.id.progressBar);
        assertEquals(8, early.getMax());
        assertEquals(3, early.getProgress());
        // A cancelled install sends the app on to the portal.
        shadowOf(activity).receiveResult(install, Activity.RESULT_CANCELED, null);
        started(activity, HomeActivity.class);
    }

    @Test
    public void cancelOnProgressDialogEntersPortal() throws Exception {
        answers.add(answer(2, 0));
        // With no package the download gets 404; the test then presses Cancel and expects the
        // portal.
        apk = null;
        MainActivity activity = launch();
        dialogTitled(R.id.textView_Title, "更新提示").findViewById(R.id.button_right).performClick();
        Dialog progress = dialogTitled(R.id.textView_Title_progress, "正在下载...");
        assertEquals(View.GONE, progress.findViewById(R.id.button_right_progress).getVisibility());
        progress.findViewById(R.id.button_left_progress).performClick();
        assertTrue(!progress.isShowing());
        started(activity, HomeActivity.class);
    }

    @Test
    public void startAdShowsAdThenPortal() throws Exception {
        answers.add(answer(1, 1));
        // isStartAd 1 sends the app to AdActivity first, carrying "site" on for the portal after
        // the ad.
        Intent adIntent = started(launch(), AdActivity.class);
        assertEquals(base + "/portal", adIntent.getStringExtra("site"));
        Activity ad = Robolectric.buildActivity(AdActivity.class, adIntent).setup().get();
        assertEquals(base + "/ad", pageOf(ad));
        // started() advances the looper clock past AD_MILLIS, so the delayed hand-over to
        // HomeActivity runs.
        assertEquals(base + "/portal", started(ad, HomeActivity.class).getStringExtra("site"));
        assertTrue(ad.isFinishing());
    }
}
