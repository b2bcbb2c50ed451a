/*
 * Robolectric tests that drive UpdatingActivity through its lifecycle with an ActivityController,
 * then check its window, its view tree, its package broadcast receiver and its retry timer.
 * Helpers fake the player package in the shadow package manager and send package broadcasts or
 * advance the main looper's fake clock. They then read back the next activity the application
 * started, so each test asserts on that Intent or on null. JUnit builds a fresh instance per test,
 * so every test gets a new controller.
 */
package com.calreria.updating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The jobs of UpdatingActivity, started as Android starts it, then the branches they rest on.
@RunWith(RobolectricTestRunner.class)
public class UpdatingActivityTest {

    private static final String PLAYER = UpdatingActivity.MIXETTE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built but not yet created; tests call setup(), which runs create through resume, before they
     * touch the activity.
     */
    private final ActivityController<UpdatingActivity> controller = Robolectric.buildActivity(UpdatingActivity.class);

    // Installs the player app with one activity that answers MAIN in the given category.
    private ComponentName installPlayer(String category) {
        // The class name is the category string, so installing both LAUNCHER and HOME gives two
        // distinct activities in the one package.
        ComponentName c = new ComponentName(PLAYER, category);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(category);
        // Implicit intents only match filters that carry CATEGORY_DEFAULT, so without it the home
        // lookup at resolveActivity would find nothing.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        return c;
    }

    /**
     * Idling the main looper runs the registered receiver; getNextStartedActivity then pops the
     * oldest unread start, or returns null, so each start is read only once.
     */
    private Intent broadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * idleFor moves the fake clock forward and runs every delayed post that comes due, so retry
     * delays are checked in simulated milliseconds.
     */
    private Intent waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean logged(String start) {
        return ShadowLog.getLogsForTag(UpdatingActivity.TAG).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @Test
    public void showsTheUpdatingScreen() {
        UpdatingActivity a = controller.setup().get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The view tree is read by child position, so reordering the layout's children breaks
        // these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(UpdatingActivity.WARM, ((ColorDrawable) root.getBackground()).getColor());
        LinearLayout col = (LinearLayout) root.getChildAt(0);
        ImageView logo = (ImageView) col.getChildAt(0);
        assertEquals(R.drawable.mixette_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(logo.getDrawable().getIntrinsicWidth() > 0);
        assertEquals("Updating Mixette", ((TextView) col.getChildAt(1)).getText().toString());
        assertTrue(((TextView) col.getChildAt(2)).getText().toString().startsWith("The new Mixette is installing."));
        LinearLayout dots = (LinearLayout) col.getChildAt(3);
        assertEquals(3, dots.getChildCount());
        // A delta of 0 demands exactly 0.25 for the third dot.
        assertEquals(0.25f, dots.getChildAt(2).getAlpha(), 0f);
        assertTrue(((TextView) col.getChildAt(4)).getText().toString().startsWith("Keep the player on."));
    }

    @Test
    public void hidesTheBarsOnEveryResumeAndIgnoresBack() {
        UpdatingActivity a = controller.setup().get();
        WindowInsetsController bars = a.getWindow().getInsetsController();
        // The bars are first put in the opposite state, so the checks after pause and resume pass
        // only if resuming hides them again.
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        bars.show(WindowInsets.Type.systemBars());
        controller.pause().resume();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Zero systemBars bits among the requested visible types means the bars are hidden.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        a.onBackPressed();
        assertFalse(a.isFinishing());
    }

    @Test
    public void opensThePlayerWhenItsPackageComesBack() {
        ComponentName launcher = installPlayer(Intent.CATEGORY_LAUNCHER);
        controller.setup();
        Intent started = broadcast(Intent.ACTION_PACKAGE_ADDED, PLAYER);
        assertEquals(launcher, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A home activity, where the player has one, comes first.
        ComponentName home = installPlayer(Intent.CATEGORY_HOME);
        // With a HOME activity now present, the started intent carries the HOME category and
        // resolves to that component rather than the launcher one.
        started = broadcast(Intent.ACTION_PACKAGE_REPLACED, PLAYER);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(home, started.resolveActivity(app.getPackageManager()));
    }

    @Test
    public void ignoresOtherPackagesAndEventsWithoutData() {
        installPlayer(Intent.CATEGORY_HOME);
        UpdatingActivity a = controller.setup().get();
        assertNull(broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.other"));
        // This calls the receiver directly with an intent that has no data, which a real package
        // broadcast would not have. It relies on the activity's receiver being the only one
        // registered.
        shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver.onReceive(a, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void listensOnceWhileResumed() {
        // setup already resumed once, so this second resume must not add a second receiver.
        controller.setup().resume();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        assertTrue((shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_EXPORTED) != 0);
        controller.pause();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void retriesAfter25SecondsThenEvery10UntilPaused() {
        installPlayer(Intent.CATEGORY_HOME);
        controller.setup();
        waitMs(5000);
        // A second resume restarts the timer instead of adding one.
        controller.resume();
        assertNull(waitMs(24999));
        assertNotNull(waitMs(1));
        assertNotNull(waitMs(10000));
        // Exactly one start per retry; a duplicate timer would leave a second intent in the queue.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause();
        assertNull(waitMs(60000));
    }

    @Test
    public void retriesOnlyLogWhileThePlayerIsMissing() {
        controller.setup();
        // With no player installed, nothing starts at 25 s, but the attempt is still logged.
        assertNull(waitMs(25000));
        assertTrue(logged("Mixette not ready yet"));
    }

    @Test
    public void aLaunchThatThrowsIsLoggedAndTriedAgain() {
        // The launcher entry resolves, but its activity is not there yet, as during an install.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = PLAYER;
        info.activityInfo.name = "Later";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PLAYER);
        // The launcher intent resolves to "Later", yet no such activity is added to the package
        // manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);
        // While this check is on, starting an activity that is not registered throws, as happens
        // mid-install.
        shadowOf(app).checkActivities(true);
        controller.setup();
        assertNull(waitMs(25000));
        assertTrue(logged("Mixette did not open yet"));
        // With the check off, the next retry 10 s later starts "Later".
        shadowOf(app).checkActivities(false);
        assertEquals("Later", waitMs(10000).getComponent().getClassName());
    }

    @Test
    public void finishesOnceStopped() {
        UpdatingActivity a = controller.setup().get();
        assertFalse(a.isFinishing());
        // Stopping, not pausing, is what makes the activity finish.
        controller.pause().stop();
        assertTrue(a.isFinishing());
    }
}
