/*
 * Turns a LOCAL_PUSH broadcast carrying a title, message, notification id and target package and
 * class into a posted notification that opens that activity when tapped. onReceive first has
 * isLauncherActivity confirm that the target resolves as a launcher activity of that package. It
 * then builds the launch intent with the same fullClassName expansion, wraps it in a PendingIntent
 * keyed by the notification id, and posts it using this app's own icons.
 */
package jp.co.cymevan.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = LocalNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        String intentAction = intent.getAction();
        if (intentAction.equals("jp.co.cymevan.localnotification.intent.action.LOCAL_PUSH")) {

            PackageManager pm;
            ApplicationInfo info;
            String tickerText = intent.getStringExtra("TITLE");
            String content = intent.getStringExtra("MESSAGE");
            // A missing id falls back to 0. The id serves as both the PendingIntent request code
            // and the notification id, so a second broadcast with the same id replaces the earlier
            // notification.
            int pushNotificationId = intent.getIntExtra("NOTIFICATION_ID" ,0);
            String setPackageName = intent.getStringExtra("SET_PACKAGE_NAME");
            String setLocalClassName = intent.getStringExtra("SET_CLASS_NAME");

            pm = context.getPackageManager();
            // Nothing is posted unless the target passes the launcher check, including when either
            // name extra is absent.
            if (!isLauncherActivity(pm, setPackageName, setLocalClassName)) {
                Log.w(TAG, "not a launcher activity:" + setPackageName + "/" + setLocalClassName);
                return;
            }

            // 通知をタップした後に移動するインテントを設定
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Log.d(TAG, "getPackageName:" + setPackageName);
            Log.d(TAG, "getLocalClassName:" + setLocalClassName);
            // The tap names the same full class that the check accepted.
            launchIntent.setClassName(setPackageName, fullClassName(setPackageName, setLocalClassName));
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so
            // the tap always uses the newest target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    pushNotificationId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            try {
                // Reads this receiver's own package, not the target package; only its icon is used
                // below.
                info = pm.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // スモールアイコン
            int smallIcon = context.getResources().getIdentifier("s_icon", "drawable",
                    context.getPackageName());

            // ラージアイコン
            int largeIconId = info.icon;
            // decodeResource returns null when the icon cannot be decoded as a bitmap, and the
            // notification then has no large icon.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);

            // ビルダーを作成
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setTicker(tickerText);
            builder.setSmallIcon(smallIcon);
            builder.setContentTitle(tickerText);
            builder.setContentText(content);
            builder.setLargeIcon(largeIcon);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(Notification.DEFAULT_ALL);
            // Tapping the notification also dismisses it.
            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(pushNotificationId, builder.build());
        }
    }

    /**
     * Lists MAIN/LAUNCHER activities restricted to the package and accepts only an exact match on
     * both the package and the fully qualified class name. A null argument yields false.
     */
    private static boolean isLauncherActivity(PackageManager pm, String packageName, String className) {
        if (packageName == null || className == null) {
            return false;
        }
        String fullName = fullClassName(packageName, className);
        Intent query = new Intent(Intent.ACTION_MAIN);
        query.addCategory(Intent.CATEGORY_LAUNCHER);
        query.setPackage(packageName);
        for (ResolveInfo ri : pm.queryIntentActivities(query, 0)) {
            if (ri.activityInfo != null && packageName.equals(ri.activityInfo.packageName)
                    && fullName.equals(ri.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    private static String fullClassName(String packageName, String className) {
        // A name with a leading dot is relative to the package: "com.example" with ".Main" gives
        // "com.example.Main", while "com.example.Main" is returned unchanged.
        return className.startsWith(".") ? packageName + className : className;
    }
}
