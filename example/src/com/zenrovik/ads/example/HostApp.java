/*
 * Drives the SDK as a host app would, inside a Robolectric test run that main starts. run inits
 * the SDK, registers listeners on both ad types, loads them and waits for their load callbacks,
 * then shows each ad and hands over to play, which acts out the device's part on the activity the
 * SDK started. Every event goes through say into the shared heard list, and the waitFor conditions
 * poll that list while they step the main looper. waitFor never fails on timeout, so a step that
 * never happens only costs five seconds and the run goes on.
 */
package com.zenrovik.ads.example;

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
import com.zenrovik.ads.internal.core.PlayerActivity;
import com.zenrovik.ads.internal.core.WudiInterstitial;
import com.zenrovik.ads.internal.core.WudiRewardedVideo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A host app's use of the SDK, against the ad server at WudiAdConfigs.SERVER_URL. Robolectric stands
 * in for Android: JUnit's runner only hosts it, and this class is no test. Where a device would
 * act (build the started activity, play the video, take the user's taps), Robolectric's shadows do.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /**
     * Every line said, in order; synchronized so that lines said from any thread can be read
     * safely by the waitFor conditions.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) {
        // Runs the one test method, run, under Robolectric's runner, then prints each failure's
        // stack trace.
        Result result = new JUnitCore().run(HostApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 1 if any failure was recorded, 0 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The listener's line is the first line said, so its arrival shows as heard.size()
        // becoming 1; the line also records which thread told it.
        WudiAd.init(app, () -> say("SdkInitializedListener.onInitialized on thread " + Thread.currentThread().getName()));
        waitFor(() -> heard.size() == 1);
        say("WudiAd.isSdkInitialized(): " + WudiAd.isSdkInitialized());

        WudiInterstitial interstitial = WudiAd.getWudiInterstitial();
        interstitial.addInterstitialListener(new WudiInterstitialListener() {
            public void onInterstitialLoadSuccess() { say("interstitial listener: onInterstitialLoadSuccess"); }
            public void onInterstitialStarted() { say("interstitial listener: onInterstitialStarted"); }
            public void onInterstitialCompleted() { say("interstitial listener: onInterstitialCompleted"); }
            public void onInterstitialClicked() { say("interstitial listener: onInterstitialClicked"); }
            public void onInterstitialClosed() { say("interstitial listener: onInterstitialClosed"); }
        });
        WudiRewardedVideo rewardedVideo = WudiAd.getWudiRewardedVideo();
        rewardedVideo.addRewardedVideoListener(new WudiRewardedVideoListener() {
            public void onRewardedVideoLoadSuccess() { say("rewarded video listener: onRewardedVideoLoadSuccess"); }
            public void onRewardedVideoStarted() { say("rewarded video listener: onRewardedVideoStarted"); }
            public void onRewardedVideoCompleted() { say("rewarded video listener: onRewardedVideoCompleted (reward)"); }
            public void onRewardedVideoClicked() { say("rewarded video listener: onRewardedVideoClicked"); }
            public void onRewardedVideoClosed() { say("rewarded video listener: onRewardedVideoClosed"); }
        });
        interstitial.load();
        rewardedVideo.load();
        // Waits for three lines ending in LoadSuccess, counted across both ad types' listeners; if
        // fewer come within five seconds the run goes on regardless.
        waitFor(() -> heard.stream().filter(line -> line.endsWith("LoadSuccess")).count() == 3);

        // Asks with no argument, then with 100.0 and 5.0, and prints each answer without checking
        // it.
        say("hasInterstitial(): " + interstitial.hasInterstitial());
        say("hasInterstitial(100.0): " + interstitial.hasInterstitial(100.0));
        say("hasInterstitial(5.0): " + interstitial.hasInterstitial(5.0));
        // The activity this starts is picked up by play from Robolectric's record of started
        // activities.
        interstitial.showInterstitial();
        play(app);

        say("hasRewardedVideo(): " + rewardedVideo.hasRewardedVideo());
        rewardedVideo.showRewardedVideo();
        play(app);
        // The condition never holds, so this runs the main looper for the full five seconds,
        // giving messages still queued after the last close time to run and print.
        waitFor(() -> false);
    }

    /**
     * Android's part: builds the activity the SDK started, answers the age question if asked,
     * plays the video, taps the ad's button, ends the video and taps close.
     */
    private void play(Application app) throws Exception {
        // Robolectric only records a started activity; its intent is taken off that record here
        // and used to build a PlayerActivity and run its lifecycle up to visible.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        say("started " + intent.getComponent().getClassName());
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The latest dialog may be one left from an earlier play; only a dialog that is still
        // showing is answered, with its positive button.
        AlertDialog age = ShadowAlertDialog.getLatestAlertDialog();
        if (age != null && age.isShowing()) {
            say("asked: " + shadowOf(age).getMessage() + " -> Yes");
            age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        List<Button> buttons = new ArrayList<>();
        // Walks the window's view tree for the first VideoView and all Buttons, in the order that
        // collect leaves them.
        VideoView video = collect(controller.get().getWindow().getDecorView(), buttons);
        // Acts as if the video became ready by calling the player's own prepared listener
        // directly.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // collect puts each found button at the front, so index 1 is the second-last button in
        // tree order and index 0 the last; the code takes those as the ad's button and the close
        // button.
        Button install = buttons.get(1);
        say("tap \"" + install.getText() + "\"");
        install.performClick();
        // Waits for the activity the tap starts and takes it off the record, so the next play's
        // wait starts clean.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The type is printed only when set, as it is for the package-archive installer intent and
        // not for the store link.
        say("started " + next.getAction() + " " + next.getData() + (next.getType() != null ? " " + next.getType() : ""));
        // Ends playback by calling the player's completion listener directly, as a finished video
        // would.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        say("video ended; tap \"" + buttons.get(0).getText() + "\"");
        buttons.get(0).performClick();
        // Runs the rest of the lifecycle so this activity is torn down before the next ad's
        // activity is built.
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first walk: returns the first VideoView met, the view itself before its children, and
     * prepends every Button. E.g. buttons met in the order A, B, C leave the list as [C, B, A].
     */
    private static VideoView collect(View view, List<Button> buttons) {
        VideoView video = view instanceof VideoView ? (VideoView) view : null;
        if (view instanceof Button) {
            buttons.add(0, (Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = collect(((ViewGroup) view).getChildAt(i), buttons);
                // An earlier find wins over later subtrees.
                video = video != null ? video : found;
            }
        }
        return video;
    }

    private void say(String line) {
        heard.add(line);
        System.out.println("[host app] " + line);
    }

    /**
     * Runs the main looper until the condition holds, for 5 seconds at most.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline by wall clock; on timeout the method just returns and the caller goes on.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 10 ms so delayed messages fire, then sleeps so
            // work on other threads, such as network calls, can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
