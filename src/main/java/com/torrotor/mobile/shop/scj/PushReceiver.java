/*
 * Handles push-service broadcasts by the "action" code in their extras: 10001 carries a JSON
 * payload, 10002 carries the device client id. A new client id is stored on SCJShopApplication,
 * and RegisterService is started only when the id differs from the stored token. For payloads,
 * showNotification first records the message type and flags on the application, then acts by app
 * state. If the app runs in the background, it posts a notification that opens MainActivity. If it
 * runs in the foreground, it vibrates and sends a local broadcast. If it is not running, it posts
 * a notification that opens SplashActivity.
 */
package com.torrotor.mobile.shop.scj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.service.RegisterService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";
    private SCJShopApplication mApplication;

    @Override
    public void onReceive(Context context, Intent recIntent) {
        Bundle bundle = recIntent.getExtras();
        // Expects the broadcast to carry extras. Action codes other than the two handled are
        // ignored.
        switch (bundle.getInt("action")) {
        case 10001:
            // 获取透传数据
            byte[] payload = bundle.getByteArray("payload");
            // The payload bytes are decoded with the platform default charset and must form a JSON
            // object for anything to be shown.
            showNotification(context, new String(payload));
            break;

        case 10002:
            // 获取ClientID(CID)
            mApplication = (SCJShopApplication) context
                    .getApplicationContext();
            final String cid = bundle.getString("clientid");
            // Comparing with the stored token keeps repeated deliveries of the same id from
            // restarting the registration service.
            if (!cid.equals(mApplication.getPushToken())) {
                mApplication.setPushToken(cid);
                // 启动Service向服务器发送Token
                context.startService(new Intent(context, RegisterService.class));
            }
            break;
        default:
            break;
        }

    }

    private void showNotification(Context context, String string) {
        // An empty payload does nothing. Text that is not valid JSON returns before any state
        // changes.
        if (!TextUtils.isEmpty(string)) {
            JSONObject data = null;
            try {
                data = new JSONObject(string);
            } catch (JSONException e1) {
                return;
            }
            mApplication = (SCJShopApplication) context
                    .getApplicationContext();

            // 从系统服务中获得通知管理器
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Legacy fields are set on this bare Notification and later carried into a Builder by
            // recoverBuilder, which adds title, text and tap intent.
            Notification notification = new Notification();

            // 设置通知在状态栏显示的图标
            notification.icon = R.drawable.ic_launcher;

            // Automatically dismiss when the user touches the notification
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // 通知时间的间隔,调用系统发出通知的时间
            notification.when = System.currentTimeMillis();

            // 消息在通知栏上显示的标题栏
            try {
                // "title", "mt" and, where read, "content" are required. Any JSONException from
                // here on ends the method silently with nothing posted, though flags already set
                // on the application stay set.
                notification.tickerText = data.getString("title");
                // 收到信息后，播放提示音
                notification.defaults = Notification.DEFAULT_SOUND;
                notification.audioStreamType = -1;

                int mt = data.getInt("mt");
                // mt 3 only records the type. mt 4 and 5 also raise the has-message flag, and 4
                // stores the content text. Other values leave the application state unchanged.
                if (mt == 3) {
                    // 商品订单状态更新事件，比如:订单生成、订单状态更新
                    mApplication.setMessageType(3);
                } else if (mt == 4) {
                    // 商品评论（评价）变更事件，如有新的评论（评价）消息
                    mApplication.setHasAppMessage(true);
                    mApplication.setMessageType(4);
                    mApplication.setMsgContentString(data.getString("content"));
                } else if (mt == 5) {
                    // 提示由新消息，是否要去查看
                    mApplication.setHasAppMessage(true);
                    mApplication.setMessageType(5);
                }

                // 判断App是否处于运行状态
                if (mApplication.isAppRunning()) {
                    // 判断App是否处于后台运行
                    if (mApplication.isAppBackground()) {
                        // 点击通知后，启动此Activity
                        Intent intent = new Intent(mApplication,
                                MainActivity.class);

                        // 设置PendingIntent
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Tapping this notification brings MainActivity forward, clearing the
                        // activities above it in its task.
                        PendingIntent pIntent = PendingIntent.getActivity(
                                context, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        // 设置通知的事件信息
                        notification = Notification.Builder.recoverBuilder(context, notification)
                                .setContentTitle(data.getString("title"))
                                .setContentText(data.getString("content")).setContentIntent(pIntent).build();

                        // 发送消息
                        notificationManager.notify(500, notification);
                    } else {
                        // 收到信息后，震动
                        Vibrator myVibrator = (Vibrator) context
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        // Android reads the pattern as off/on pairs: wait 100 ms, vibrate 10 ms,
                        // pause 100 ms, vibrate 1000 ms. The -1 means no repeat.
                        myVibrator.vibrate(new long[] { 100, 10, 100, 1000 },
                                -1);

                        // 发送广播
                        Intent intentBrocast = new Intent();
                        // The broadcast carries only this action, so receivers registered for it
                        // get no payload and must look at the application's message state.
                        intentBrocast
                                .setAction("com.torrotor.mobile.shop.scj.push_message");
                        context.sendBroadcast(intentBrocast);
                    }
                } else {
                    // App不运行时，点击通知后启动SplashActivity
                    Intent intent = new Intent(mApplication,
                            SplashActivity.class);

                    // 设置PendingIntent
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Tapping this notification launches SplashActivity.
                    PendingIntent pIntent = PendingIntent.getActivity(context,
                            0, intent, 0);

                    // 设置通知的事件信息
                    notification = Notification.Builder.recoverBuilder(context, notification)
                            .setContentTitle(data.getString("title"))
                            .setContentText(data.getString("content")).setContentIntent(pIntent).build();

                    // 发送消息
                    notificationManager.notify(500, notification);
                }
            } catch (JSONException e) {
            }
        }

    }
}
