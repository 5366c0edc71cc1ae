/*
 * Robolectric tests that drive the local-notification broadcast receiver from end to end. Each
 * test sends an intent through the application, runs the main looper so the receiver handles it,
 * and then inspects what the shadow notification manager recorded. The tests cover the posted
 * notification's text, icons, defaults and tap target, the inputs that must post nothing, how ids
 * add or replace entries, and how a relative class name resolves.
 */
package jp.co.cymevan.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import jp.co.cymevan.rescey.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {
    private static final String ACTION = "jp.co.cymevan.localnotification.intent.action.LOCAL_PUSH";
    private static final String PACKAGE = "jp.co.cymevan.rescey";
    private static final String LAUNCHER = "com.unity3d.player.UnityPlayerActivity";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Builds the broadcast the receiver reads. A null id leaves NOTIFICATION_ID absent, so the
     * receiver's default id applies, while null package or class names are still put as extras.
     */
    private void broadcast(String action, Integer id, String packageName, String className) {
        Intent intent = new Intent(action);
        intent.putExtra("TITLE", "Stamina full");
        intent.putExtra("MESSAGE", "Come back and play");
        if (id != null) {
            intent.putExtra("NOTIFICATION_ID", id);
        }
        intent.putExtra("SET_PACKAGE_NAME", packageName);
        intent.putExtra("SET_CLASS_NAME", className);
        app.sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper, so idling it runs the receiver before
        // the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsNotificationWhoseTapOpensTheLauncherActivity() throws Exception {
        broadcast(ACTION, 7, PACKAGE, LAUNCHER);

        Notification n = notifications.getNotification(7);
        assertNotNull(n);
        assertEquals("Stamina full", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina full", n.tickerText.toString());
        assertEquals("Come back and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.s_icon, n.getSmallIcon().getResId());
        // The large icon is the app's blue icon, not the orange s_icon.
        Bitmap large = n.getLargeIcon().getBitmap();
        assertEquals(0xFF1E6EC8, large.getPixel(large.getWidth() / 2, large.getHeight() / 2));
        assertEquals(Notification.DEFAULT_ALL, n.defaults);
        // Only the auto-cancel bit is compared, since other flags may also be set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);

        // Firing the content intent lets the application shadow record the started activity
        // instead of launching it.
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(PACKAGE, LAUNCHER), started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void postsNothingWithoutALauncherActivityOrForAnotherAction() {
        // Settings is a real activity in the package but has no launcher filter, so the third
        // broadcast checks that an existing activity that is not the launcher is still refused.
        shadowOf(app.getPackageManager())
                .addActivityIfNotPresent(new ComponentName(PACKAGE, PACKAGE + ".Settings"));

        broadcast(ACTION, 1, PACKAGE, null);
        broadcast(ACTION, 2, PACKAGE, "com.example.Unknown");
        broadcast(ACTION, 3, PACKAGE, PACKAGE + ".Settings");
        broadcast(ACTION, 4, "com.example.other", LAUNCHER);
        broadcast(ACTION + "_OTHER", 5, PACKAGE, LAUNCHER);

        // Each of the five broadcasts misses one requirement: no class, an unknown class, an
        // activity that is not the launcher, a foreign package, or a different action.
        assertEquals(0, notifications.size());
    }

    @Test
    public void anotherIdAddsANotificationAndTheSameIdReplacesIt() {
        // The expected default id is 0. With the ids null, 2 and 0, the third post replaces the
        // first, leaving ids 0 and 2 and a size of 2.
        broadcast(ACTION, null, PACKAGE, LAUNCHER);
        broadcast(ACTION, 2, PACKAGE, LAUNCHER);
        broadcast(ACTION, 0, PACKAGE, LAUNCHER);

        assertEquals(2, notifications.size());
        assertNotNull(notifications.getNotification(0));
        assertNotNull(notifications.getNotification(2));
    }

    @Test
    public void relativeClassNameTapResolvesToTheFullActivity() {
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this launcher filter, Main would be registered but would not be the package's
        // entry point.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        broadcast(ACTION, 3, PACKAGE, ".Main");

        // The saved intent is the one wrapped by the PendingIntent, so the test can resolve it
        // without sending it.
        Intent tap = shadowOf(notifications.getNotification(3).contentIntent).getSavedIntent();
        assertEquals(PACKAGE + ".Main",
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }
}
