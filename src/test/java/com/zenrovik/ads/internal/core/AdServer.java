package com.zenrovik.ads.internal.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiAdConfigs;
import com.zenrovik.ads.internal.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' ad server, a MockWebServer on the SDK's server setting, kept for the whole run as the
 * SDK's singletons are. Each test sets what it answers; it records every request.
 */
final class AdServer {

    static final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept for the whole run: the SDK registers once a process.
     */
    static final List<String> registered = Collections.synchronizedList(new ArrayList<>());
    static final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    static final Map<String, String> answers = Collections.synchronizedMap(new HashMap<>());
    static final List<Thread> initListenerThreads = Collections.synchronizedList(new ArrayList<>());
    static String base;
    private static MockWebServer server;

    /**
     * Starts the server once, then the SDK as an app does, with no answer set and no request kept.
     */
    static Application start() throws Exception {
        if (server == null) {
            URL url = new URL(WudiAdConfigs.SERVER_URL);
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request);
                    if (request.getPath().equals("/register")) {
                        registered.add(request.getBody().clone().readUtf8());
                    }
                    String path = request.getPath();
                    byte[] file = files.get(path);
                    if (file != null) {
                        return new MockResponse().setBody(new Buffer().write(file));
                    }
                    return new MockResponse().setBody(answers.getOrDefault(path, "{\"code\":0}"));
                }
            });
            server.start(InetAddress.getByName(url.getHost()), url.getPort());
            base = WudiAdConfigs.SERVER_URL + "files/";
        }
        answers.clear();
        files.clear();
        requests.clear();
        Application app = RuntimeEnvironment.getApplication();
        WudiAd.init(app, new SdkInitializedListener() {
            @Override
            public void onInitialized() {
                initListenerThreads.add(Thread.currentThread());
            }
        });
        await(() -> initListenerThreads.size() > 0);
        return app;
    }

    /**
     * A campaign whose media file the server serves, with its real hash unless one is given.
     */
    static JSONObject campaign(int id, String ecpm, int type, String hash) throws Exception {
        byte[] video = ("video of campaign " + id).getBytes();
        files.put("/files/video" + id + ".mp4", video);
        files.put("/files/icon" + id + ".png", ("icon " + id).getBytes());
        File temp = File.createTempFile("video", null);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(video);
        }
        JSONObject media = new JSONObject().put("media_id", id).put("url", base + "video" + id + ".mp4")
                .put("icon", base + "icon" + id + ".png").put("end_card", base + "icon" + id + ".png")
                .put("hash", hash != null ? hash : MD5Utils.getFileMD5String(temp))
                .put("title", "App " + id).put("button_text", "Get " + id);
        return new JSONObject().put("ad_id", "ad" + id).put("sub_task_id", id).put("bundle_id", "com.app" + id)
                .put("ecpm", ecpm).put("is_normal", 1).put("type", type).put("play_time", 5).put("media", media);
    }

    /**
     * Sets the list answered at path, e.g. "/interstitial/list".
     */
    static void serveList(String path, JSONObject... campaigns) throws Exception {
        JSONObject data = new JSONObject().put("group", 3).put("videos", new JSONArray(campaigns));
        answers.put(path, new JSONObject().put("code", 0).put("country", "US").put("data", data).toString());
    }

    static List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                if (request.getPath().equals(path)) {
                    bodies.add(request.getBody().clone().readUtf8());
                }
            }
        }
        return bodies;
    }

    /**
     * Runs the main looper, its clock kept near real time, until the condition holds (5 s at most).
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 5000);
    }

    /**
     * Lets what is under way finish: the looper and the server run for a second.
     */
    static void settle() throws InterruptedException {
        await(() -> false, 1000);
    }

    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    private AdServer() {
    }
}
