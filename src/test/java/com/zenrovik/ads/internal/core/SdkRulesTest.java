/*
 * Checks the rules the jobs rest on: how a Campaign bids and validates its cached file, which
 * campaigns a load keeps, the delay onResponse returns before the next load, and the retrying of
 * failed reports. It also covers the cleanup of old cache files at init, the WebView cache, and
 * the JSON deserializer. Tests start AdServer in setUp and call either WudiAd or the core classes
 * directly. They wait for recorded request bodies with await, then call AdServer.settle() before
 * asserting that no further request came. parse and model use JsonDeserializable.Deserialize, the
 * same parser the server answers go through.
 */
package com.zenrovik.ads.internal.core;

import static com.zenrovik.ads.internal.core.AdServer.await;
import static com.zenrovik.ads.internal.core.AdServer.bodies;
import static com.zenrovik.ads.internal.core.AdServer.campaign;
import static com.zenrovik.ads.internal.core.AdServer.serveList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptorInst;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.JsonDeserializable;
import com.zenrovik.ads.internal.model.Media;
import com.zenrovik.ads.internal.model.ServerModel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AdServer.start();
    }

    /**
     * Turns AdServer's campaign JSON into a Campaign through the deserializer that parses server
     * answers.
     */
    private static Campaign parse(JSONObject json) throws Exception {
        return JsonDeserializable.Deserialize.deserialize(Campaign.class, json.toString());
    }

    @Test
    public void campaignBidsByItsEcpmAndIsValidOnlyWhileItsFileMatchesTheHash() throws Exception {
        Campaign campaign = parse(campaign(1, "12.5", 2, null));
        // bidding(double) holds only when ecpm is strictly above the bid: 12.5 beats 12.4 but not
        // 12.5.
        assertTrue(campaign.bidding(12.4));
        assertFalse(campaign.bidding(12.5));
        // A null rival always counts as beaten.
        assertTrue(campaign.bidding((Campaign) null));
        // Against another campaign the comparison is by ecpm: 12.5 beats 3 and loses to 20.
        assertTrue(campaign.bidding(parse(campaign(2, "3", 2, null))));
        assertFalse(campaign.bidding(parse(campaign(3, "20", 2, null))));
        // An ecpm that does not parse as a number never wins, even against a bid of 0.5.
        assertFalse(parse(campaign(4, "n/a", 2, null)).bidding(0.5));

        // isPlayable needs the storage file to exist, and nothing has been written yet.
        assertFalse(campaign.isPlayable());
        File file = campaign.getMedia().getStorageFile();
        write(file, "another video");
        // Any existing file makes the campaign playable, but isValid also needs the content to
        // match the hash, which "another video" does not.
        assertTrue(campaign.isPlayable());
        assertFalse(campaign.isValid());
        // The test expects campaign 1's hash to match exactly this text.
        write(file, "video of campaign 1");
        assertTrue(campaign.isValid());
    }

    @Test
    public void loadDropsInstalledAppsAndFilesThatFailTheirHash() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.app1";
        // com.app1 is installed, so campaign 1 must be dropped before its file is fetched.
        shadowOf(app.getPackageManager()).installPackage(installed);
        AtomicInteger loaded = new AtomicInteger();
        WudiInterstitial ads = WudiAd.getWudiInterstitial();
        ads.addInterstitialListener(new LoadCounter(loaded));
        // Campaign 2 carries a hash that its served file fails, which leaves campaign 3 (ecpm 1)
        // as the only one to survive.
        serveList("/interstitial/list", campaign(1, "9", 2, null), campaign(2, "9", 2, "0badc0de"),
                campaign(3, "1", 2, null));
        ads.load();

        // A failed hash leads to one more download of video2, two in all, while only campaign 3
        // reports a load.
        assertTrue(await(() -> loaded.get() == 1 && bodies("/files/video2.mp4").size() == 2));
        // The installed package goes to the dislike path as a URL-encoded JSON array.
        assertEquals("country=US&bundle_ids=%5B%22com.app1%22%5D", bodies("/interstitial/dislike").get(0));
        assertTrue(bodies("/files/video1.mp4").isEmpty());
        // settle() lets pending work finish, so the counts below prove that no third download and
        // no second load happen.
        AdServer.settle();
        assertEquals(2, bodies("/files/video2.mp4").size());
        assertEquals(1, loaded.get());
        // Only campaign 3 at ecpm 1 remains: a bid of 2 beats it, while 0.5 does not.
        assertFalse(ads.hasInterstitial(2));
        assertTrue(ads.hasInterstitial(0.5));
    }

    @Test
    public void loadIsRefusedBeforeInit() throws Exception {
        // Reflection clears the private init flag; the finally block sets it back so later code
        // sees an initialized SDK.
        Field initialized = WudiAd.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        try {
            WudiAd.getWudiInterstitial().load();
            WudiAd.getWudiRewardedVideo().load();
        } finally {
            initialized.set(null, true);
        }
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            errors.add(item.msg);
        }
        // Refusal is only logged; load throws nothing.
        assertTrue(errors.contains("Sdk not Initialized, Can not loadInterstitial!"));
        assertTrue(errors.contains("Sdk not Initialized, Can not loadRewardedVideo!"));
        AdServer.settle();
        assertTrue(bodies("/interstitial/list").isEmpty() && bodies("/rewarded/list").isEmpty());
    }

    @Test
    public void onResponseGivesTheDelayBeforeTheNextLoad() throws Exception {
        // An empty list answer is the no-fill case.
        serveList("/any");
        ServerModel<ServerModel.Data<List<Campaign>>> noFill = model(AdServer.answers.get("/any"));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.app1";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // A list whose only campaign belongs to the installed app.
        serveList("/any", campaign(1, "1", 2, null));
        ServerModel<ServerModel.Data<List<Campaign>>> allInstalled = model(AdServer.answers.get("/any"));
        for (BaseAdvertising<ServerModel<ServerModel.Data<List<Campaign>>>> ads :
                List.of(new Interstitial(new InterstitialReporter()), new RewardedVideo(new RewardedVideoReporter()))) {
            // Codes up to and including 10000 give a one-minute delay, and 10001 gives 0; both
            // classes must agree.
            assertEquals(60 * 1000, ads.onResponse(failed(5)));
            assertEquals(60 * 1000, ads.onResponse(failed(10000)));
            assertEquals(0, ads.onResponse(failed(10001)));
            // No fill, and a model with nothing set, both give two minutes.
            assertEquals(2 * 60 * 1000, ads.onResponse(noFill));
            assertEquals(2 * 60 * 1000, ads.onResponse(new ServerModel<>()));
            // A list emptied by filtering installed apps gives one minute, not the no-fill two.
            assertEquals(60 * 1000, ads.onResponse(allInstalled));
        }
        // Code 5 counts as a failure, so the next load comes 60 seconds later.
        AdServer.answers.put("/interstitial/list", "{\"code\":5}");
        Interstitial interstitial = Interstitial.getInstance();
        interstitial.load();
        assertTrue(await(() -> bodies("/interstitial/list").size() == 1 && !interstitial.isLoading()));
        // The reload is timed on the main looper: nothing is sent after 58 seconds, and the second
        // request follows once 60 have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        AdServer.settle();
        assertEquals(1, bodies("/interstitial/list").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(await(() -> bodies("/interstitial/list").size() == 2 && !interstitial.isLoading()));
    }

    /**
     * A model with only its code set, as onResponse sees a failed answer.
     */
    private static ServerModel<ServerModel.Data<List<Campaign>>> failed(int code) {
        ServerModel<ServerModel.Data<List<Campaign>>> model = new ServerModel<>();
        model.setCode(code);
        return model;
    }

    /**
     * Takes the type argument Interstitial gives its superclass, so the JSON is parsed into
     * exactly the type its onResponse receives.
     */
    private static ServerModel<ServerModel.Data<List<Campaign>>> model(String json) throws Exception {
        Type type = Interstitial.class.getGenericSuperclass();
        return JsonDeserializable.Deserialize.deserialize(((java.lang.reflect.ParameterizedType) type)
                .getActualTypeArguments()[0], json);
    }

    @Test
    public void aFailedOrUnreadableClickReportIsSentAgainThreeTimesAtMost() throws Exception {
        // A code 1 answer counts as failed: the first send plus three retries makes 4, and
        // settle() confirms that no fifth one follows.
        AdServer.answers.put("/interstitial/click", "{\"code\":1}");
        new InterstitialReporter().reportClick(parse(campaign(1, "1", 2, null)));
        assertTrue(await(() -> bodies("/interstitial/click").size() == 4));
        AdServer.settle();
        assertEquals(4, bodies("/interstitial/click").size());
        // A body that is not JSON is retried the same way, taking the total from 4 to 8.
        AdServer.answers.put("/interstitial/click", "Service Unavailable");
        new InterstitialReporter().reportClick(parse(campaign(1, "1", 2, null)));
        assertTrue(await(() -> bodies("/interstitial/click").size() == 8));
    }

    @Test
    public void initClearsCacheFilesOlderThanThreeDays() throws Exception {
        File dir = new File(app.getCacheDir(), "wudi_ad/web");
        File old = new File(dir, "old");
        // old sits in the nested web folder and fresh directly in wudi_ad, so the cleanup is shown
        // to reach nested files too.
        File fresh = new File(dir.getParentFile(), "fresh");
        write(old, "old");
        write(fresh, "fresh");
        long day = 24 * 60 * 60 * 1000L;
        // One minute on each side of three days tests the age limit close to its edge.
        old.setLastModified(System.currentTimeMillis() - 3 * day - 60 * 1000);
        fresh.setLastModified(System.currentTimeMillis() - 3 * day + 60 * 1000);
        // init runs again on an already initialized SDK and still performs the cleanup.
        WudiAd.init(app, null);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void theWebViewCacheFetchesAPageOnceThenAnswersFromItsFile() throws Exception {
        AdServer.files.put("/files/card.html", "<p>card</p>".getBytes());
        // A proxy answers getUrl with the card URL and every other method with "GET", which is
        // enough for a plain GET request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(AdServer.base + "card.html") : "GET");
        // The first pass fetches from AdServer and the second must come from the cached file, so
        // the server sees one request.
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            assertEquals("text/html", response.getMimeType());
            assertEquals("<p>card</p>", new String(response.getData().readAllBytes()));
        }
        assertEquals(1, bodies("/files/card.html").size());
    }

    @Test
    public void jsonDeserializableReadsNestedListsAndAMissingDataKey() throws Exception {
        // An anonymous subclass keeps the full generic type List<List<Media>> available at run
        // time.
        Type nested = new ArrayList<List<Media>>() { }.getClass().getGenericSuperclass();
        List<List<Media>> lists = JsonDeserializable.Deserialize.deserialize(nested,
                "[[{\"url\":\"a\"},{\"url\":\"b\"}],[],[{\"media_id\":7}]]");
        assertEquals(3, lists.size());
        assertEquals("b", lists.get(0).get(1).getUrl());
        assertTrue(lists.get(1).isEmpty());
        assertEquals(7, lists.get(2).get(0).getMedia_id());

        Type stringModel = new ArrayList<ServerModel<String>>() { }.getClass().getGenericSuperclass();
        List<ServerModel<String>> models = JsonDeserializable.Deserialize.deserialize(stringModel,
                "[{\"code\":3,\"message\":\"m\"}]");
        assertEquals(3, models.get(0).getCode());
        // A missing data key yields "" when the data type is String.
        assertEquals("", models.get(0).getData());
        // For the campaign-list data type, a missing data key throws instead.
        assertThrows(JSONException.class, () -> model("{\"code\":0}"));
        // Integer is not read as a top-level type, so the result is null.
        assertNull(JsonDeserializable.Deserialize.deserialize(Integer.class, "1"));
    }

    /**
     * Creates missing parent directories and replaces any earlier content.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
    }

    /**
     * Counts only load successes; the other callbacks are ignored.
     */
    private static class LoadCounter implements WudiInterstitialListener {
        private final AtomicInteger loaded;

        LoadCounter(AtomicInteger loaded) {
            this.loaded = loaded;
        }

        public void onInterstitialLoadSuccess() { loaded.incrementAndGet(); }
        public void onInterstitialStarted() { }
        public void onInterstitialCompleted() { }
        public void onInterstitialClicked() { }
        public void onInterstitialClosed() { }
    }
}
