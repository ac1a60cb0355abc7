/*
 * Start-up checks shared by both apps, each supplying its activity through activityClass() in a
 * StartTest subclass. Tests start the activity through AppHarness or a Robolectric controller,
 * then check the registered plugins and launch page, the splash video's player state and
 * completion, and how a second resume hides the video.
 */
package uk.co.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** The app's start, run for each app by its StartTest. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartJobs {
    /**
     * Each subclass returns its own package's MyEE.
     */
    protected abstract Class<? extends Activity> activityClass();

    /**
     * Looks a resource up by name in the activity's own package; getIdentifier gives 0 when
     * nothing matches.
     */
    private int id(Activity aActivity, String aName, String aType) {
        return aActivity.getResources().getIdentifier(aName, aType, aActivity.getPackageName());
    }

    @Test
    public void startsRegistersThePluginsAndLoadsTheLaunchPage() throws Exception {
        Activity activity = AppHarness.start(activityClass());
        // The private firstResume counter is read by reflection; a value of 0 after start is taken
        // as proof that onResume ran.
        Field firstResume = activityClass().getDeclaredField("firstResume");
        firstResume.setAccessible(true);
        assertEquals("MyEE.onResume ran", 0, firstResume.getInt(activity));
        String pkg = activity.getPackageName();
        // Service names paired with the class each must be bound to; RoamingPlugin alone sits in
        // the roaming subpackage.
        String[][] plugins = {{"AppUtilsPlugin", pkg + ".AppUtilsPlugin"}, {"ChildBrowser", pkg + ".ChildBrowser"},
            {"ContactsPlugin", pkg + ".ContactsPlugin"}, {"SMS", pkg + ".SMS"},
            {"RoamingPlugin", pkg + ".roaming.RoamingPlugin"}};
        for (String[] plugin : plugins) {
            assertEquals(plugin[1], AppHarness.plugin(activity, plugin[0]).getClass().getName());
        }
        // Runs the main looper's queued tasks before the WebView's last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) AppHarness.webView(activity).getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void playsTheSplashVideoOverThePageUntilItCompletes() {
        Activity activity = AppHarness.start(activityClass());
        VideoView video = activity.findViewById(id(activity, "videoview", "id"));
        assertNotNull(video);
        assertEquals(View.VISIBLE, video.getVisibility());
        ShadowVideoView player = shadowOf(video);
        assertEquals("android.resource://" + activity.getPackageName() + "/" + id(activity, "animation", "raw"),
            player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(activity, player.getOnErrorListener());

        // Fires the completion listener directly, as the end of playback would, after which the
        // view must be gone.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void aLaterResumeHidesTheVideo() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass()).setup();
        Activity activity = controller.get();
        AppHarness.finishPageLoad(activity);
        View video = activity.findViewById(id(activity, "videoview", "id"));
        // A pause and resume after setup is the later resume; the video must be gone even though
        // it never completed.
        controller.pause().resume();
        assertEquals(View.GONE, video.getVisibility());
        controller.pause().stop().destroy();
    }
}
