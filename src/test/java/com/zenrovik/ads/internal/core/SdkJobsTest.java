/*
 * Drives the SDK end to end through the public WudiAd entry points against AdServer, with one test
 * per job: init, load, bidding, showing an interstitial, the rewarded video, and the list
 * converter. Each test starts from AdServer.start() and queues list answers with serveList before
 * calling load. It then polls with await, because listener callbacks and posted report bodies
 * arrive asynchronously. Every Listener writes into the shared heard list, so the order of events
 * across load, show and close is compared as one list. play drives the PlayerActivity that the SDK
 * launched, and loadInterstitials waits for one load callback per served campaign.
 */
package com.zenrovik.ads.internal.core;

import static com.zenrovik.ads.internal.core.AdServer.await;
import static com.zenrovik.ads.internal.core.AdServer.bodies;
import static com.zenrovik.ads.internal.core.AdServer.campaign;
import static com.zenrovik.ads.internal.core.AdServer.serveList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.internal.MD5Utils;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.ServerModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * One test a job, through WudiAd as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /**
     * Synchronized because callbacks may be added on another thread while await polls it; every
     * Listener of a test appends here in arrival order.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its Application from AdServer.start(); the tests below assume WudiAd is
        // already initialized when it returns.
        app = AdServer.start();
    }

    @Test
    public void initTellsTheListenerOnceOnTheMainThreadAndRegisters() throws Exception {
        assertTrue(WudiAd.isSdkInitialized());
        // The init listener must have fired exactly once and on the main looper's thread; a second
        // call or a background thread would change this list.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), AdServer.initListenerThreads);
        // Registration is posted asynchronously, so the test polls until exactly one body has
        // arrived instead of reading at once.
        assertTrue(await(() -> AdServer.registered.size() == 1));
        String deviceInfo = AdServer.registered.get(0);
        assertTrue(deviceInfo, deviceInfo.startsWith("device_info=") && deviceInfo.contains("random_uuid"));
    }

    @Test
    public void loadDownloadsAndChecksEachFile() throws Exception {
        JSONObject first = campaign(1, "3", 2, null);
        // Two campaigns with ecpm "3" and "7"; loadInterstitials returns only after two load
        // callbacks, one per campaign.
        WudiInterstitial ads = loadInterstitials(first, campaign(2, "7", 2, null));
        // A single list request carries both campaigns.
        assertEquals(1, bodies("/interstitial/list").size());
        String url = first.getJSONObject("media").getString("url");
        // The media is cached under wudi_ad with the MD5 of its URL as file name, so the cache
        // path depends only on the URL.
        assertTrue(new File(app.getCacheDir(), "wudi_ad/" + MD5Utils.getStringMD5(url)).isFile());
        assertTrue(ads.hasInterstitial());
    }

    @Test
    public void aBidAboveEveryEcpmIsLostAndReported() throws Exception {
        WudiInterstitial ads = loadInterstitials(campaign(1, "3", 2, null), campaign(2, "7", 2, null));
        // A bid of 10 is above both ecpm 3 and 7, so nothing is offered and a loss is reported.
        assertFalse(ads.hasInterstitial(10));
        assertTrue(await(() -> bodies("/interstitial/bidding").size() == 1));
        // The loss report names the best campaign, ad2 at ecpm 7, against bid 10.0 with winner=0.
        assertEquals("ad_id=ad2&ecpm=7&bid_ecpm=10.0&winner=0", bodies("/interstitial/bidding").get(0));
        // A lost bid does not discard the campaigns: 5 is still below ecpm 7.
        assertTrue(ads.hasInterstitial(5));
    }

    @Test
    public void showPlaysTheInterstitialAndReportsEachEvent() throws Exception {
        WudiInterstitial ads = loadInterstitials(campaign(1, "3", 2, null), campaign(2, "7", 2, null));
        // ecpm 7 beats the bid of 5, so campaign 2 wins, which is why the player's button is
        // expected to read "Get 2".
        assertTrue(ads.hasInterstitial(5));
        ads.showInterstitial();
        play("Get 2", (BaseAdvertising<?>) ads, "/interstitial/list");
        // The click opens the store page of campaign 2's package.
        assertEquals("market://details?id=com.app2", shadowOf(app).getNextStartedActivity().getDataString());
        // Both "loaded" entries come from the first load; the no-fill reload answered in play adds
        // none.
        assertEquals(List.of("loaded", "loaded", "started", "clicked", "completed", "closed"), heard);
        // All four reports are sent asynchronously, so they are awaited together.
        assertTrue(await(() -> bodies("/interstitial/click").size() == 1 && bodies("/age").size() == 1
                && bodies("/interstitial/impression").size() == 1 && bodies("/interstitial/bidding").size() == 1));
        // The winning bid is reported as 5.0 with winner=1.
        assertTrue(bodies("/interstitial/bidding").get(0).endsWith("bid_ecpm=5.0&winner=1"));
        assertTrue(bodies("/interstitial/impression").get(0).contains("&ua=Mozilla"));
        // This comes from the positive button of the age dialog pressed in play.
        assertEquals("eighteen=1", bodies("/age").get(0));
        // After campaign 2 has been shown and the reload returned no fill, nothing with ecpm above
        // 5 is left.
        assertFalse(ads.hasInterstitial(5));
    }

    @Test
    public void rewardedVideoLoadsShowsAndReportsToItsOwnListener() throws Exception {
        // An interstitial listener also writes to heard, so any interstitial event would break the
        // rewarded-only list expected below.
        WudiAd.getWudiInterstitial().addInterstitialListener(new Listener());
        WudiRewardedVideo ads = WudiAd.getWudiRewardedVideo();
        ads.addRewardedVideoListener(new Listener());
        // The apk is served under /files; AdServer.base + "app.apk" below points campaign 5 at it.
        files("/files/app.apk", "package archive");
        serveList("/rewarded/list", campaign(5, "9", 1, null).put("apk", AdServer.base + "app.apk"));
        ads.load();
        assertTrue(await(() -> heard.size() == 1));
        assertTrue(ads.hasRewardedVideo());
        ads.showRewardedVideo();
        play("Get 5", (BaseAdvertising<?>) ads, "/rewarded/list");
        // The install intent starts after the apk download finishes, so it is awaited.
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        assertEquals(List.of("rewarded loaded", "rewarded started", "rewarded clicked", "rewarded completed",
                "rewarded closed"), heard);
        assertTrue(await(() -> bodies("/rewarded/click").size() == 1 && bodies("/rewarded/impression").size() == 1));
        // Rewarded reports use their own paths and never reach the interstitial impression path.
        assertTrue(bodies("/interstitial/impression").isEmpty());
    }

    @Test
    public void theConverterParsesAServerModelWithNestedDataAndList() throws Exception {
        serveList("/interstitial/list", campaign(1, "3", 2, null), campaign(2, "7", 2, null));
        // Calls the service synchronously with execute(), bypassing WudiAd, so only the
        // converter's parsing is under test.
        ServerModel<ServerModel.Data<List<Campaign>>> model =
                ApiManager.getInstance().getService().getInterstitialList(0, null, "{}", "").execute().body();
        // Country and group come from the envelope around the list, not from a campaign.
        assertEquals("US", model.getCountry());
        assertEquals(3, model.getData().getGroup());
        List<Campaign> videos = model.getData().getVideos();
        assertEquals(2, videos.size());
        assertEquals("7", videos.get(1).getEcpm());
        // The media URL nested inside each campaign is read as well.
        assertEquals(AdServer.base + "video2.mp4", videos.get(1).getMedia().getUrl());
    }

    /**
     * Registers the bytes that AdServer serves at this path.
     */
    private static void files(String path, String content) {
        AdServer.files.put(path, content.getBytes());
    }

    /**
     * The listener is added before load so that no load callback is missed; the await counts on
     * heard being empty at the start.
     */
    private WudiInterstitial loadInterstitials(JSONObject... campaigns) throws Exception {
        WudiInterstitial ads = WudiAd.getWudiInterstitial();
        ads.addInterstitialListener(new Listener());
        serveList("/interstitial/list", campaigns);
        ads.load();
        assertTrue(await(() -> heard.size() == campaigns.length));
        return ads;
    }

    /**
     * Builds the player from the intent the SDK started, answers the age, starts the video, taps
     * the button, ends the video and closes; the end starts a load, answered with no fill.
     */
    private void play(String buttonText, BaseAdvertising<?> ads, String listPath) throws Exception {
        // Queued before anything plays, because completing the video starts a new list request
        // that must get this empty answer.
        serveList(listPath);
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so the age dialog exists
        // once this returns.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The positive button is the answer later reported as eighteen=1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        ShadowVideoView video = null;
        // If the tree holds several VideoViews, the last one in pre-order is used; if it holds
        // none, video stays null and the next call fails.
        for (View view : views) {
            if (view instanceof VideoView) {
                video = shadowOf((VideoView) view);
            }
        }
        // Robolectric plays no media, so the prepared callback is fired by hand; this is what
        // produces the "started" event.
        video.getOnPreparedListener().onPrepared(null);
        tap(views, buttonText);
        video.getOnCompletionListener().onCompletion(null);
        // Close is tapped only after completion, and tap asserts that the button is shown at that
        // moment.
        tap(views, "Close");
        assertTrue(activity.isFinishing());
        // The second list request is the reload; isLoading() being false means its no-fill answer
        // has been handled.
        assertTrue(await(() -> bodies(listPath).size() == 2 && !ads.isLoading()));
    }

    /**
     * Depth-first pre-order: each parent is added before its children.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * Clicks the first Button whose text matches exactly and asserts that it is visible; throws an
     * AssertionError if no such Button exists.
     */
    private static void tap(List<View> views, String text) {
        for (View view : views) {
            if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
                assertTrue(view.isShown());
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Serves both listener interfaces and writes to the outer heard list; rewarded events carry a
     * prefix so the two kinds stay apart.
     */
    private class Listener implements WudiInterstitialListener, WudiRewardedVideoListener {
        public void onInterstitialLoadSuccess() { heard.add("loaded"); }
        public void onInterstitialStarted() { heard.add("started"); }
        public void onInterstitialCompleted() { heard.add("completed"); }
        public void onInterstitialClicked() { heard.add("clicked"); }
        public void onInterstitialClosed() { heard.add("closed"); }
        public void onRewardedVideoLoadSuccess() { heard.add("rewarded loaded"); }
        public void onRewardedVideoStarted() { heard.add("rewarded started"); }
        public void onRewardedVideoCompleted() { heard.add("rewarded completed"); }
        public void onRewardedVideoClicked() { heard.add("rewarded clicked"); }
        public void onRewardedVideoClosed() { heard.add("rewarded closed"); }
    }
}
