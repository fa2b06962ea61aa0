/*
 * Shows one status-bar notification for an incoming push. It parses the push property text with
 * AOPMessageParser and chooses sound and vibration defaults. It builds a
 * "com.aoe.action.MESSAGE_RECEIVED" broadcast, limited to the host package, that carries the push
 * identifiers and a payload chosen by type. It then draws either a custom RemoteViews layout
 * looked up by name through AOEResourcesUtil or the platform's standard layout. The notification
 * id is the application's label resource id, so each push cancels and replaces the one shown
 * before it.
 */
package com.cmcc.aoe.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.widget.RemoteViews;

import com.cmcc.aoe.data.AOENotificationInfo;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.statemachine.message.AOENotiMsgProperty;
import com.cmcc.aoe.statemachine.message.AOPMessageParser;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AOENotificationUtil {

	public static void showNotification(Context aContext,
			AOENotificationInfo aInfo) {
		AOEDebugger.d("AOESERVICES", "showNotification start");

		AOENotiMsgProperty property = null;
		// An encoding failure is logged and leaves property null, which ends the method before
		// anything is cancelled or shown.
		try {
			property = AOPMessageParser.parseNotiMsgProperty(aInfo.mType,
					aInfo.mProperty);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			AOEDebugger.e("AOESERVICES",
					"Parse noti property error, e = " + e);
		}

		if (property == null) {
			AOEDebugger.e("AOESERVICES",
					"Parse noti property error, property is null");
			return;
		}

		// Get application information
		ApplicationInfo info = aContext.getApplicationInfo();
		String appName = aContext.getString(info.labelRes);
		NotificationManager nm = (NotificationManager) aContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Construct notification
		Notification messageNotification = new Notification();
		messageNotification.tickerText = property.mText;
		// These three checks cover each case with at least one flag set; when both flags are
		// false, defaults keeps its initial value, so neither sound nor vibration is requested.
		if (property.mIsRing && property.mIsVibrate) {
			messageNotification.defaults = Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_SOUND;
		}
		if (property.mIsRing && !property.mIsVibrate) {
			messageNotification.defaults = Notification.DEFAULT_SOUND;
		}
		if (!property.mIsRing && property.mIsVibrate) {
			messageNotification.defaults = Notification.DEFAULT_VIBRATE;
		}
		messageNotification.icon = info.icon;
		// Uses the same id as notify() below, so the app's previous push notification is removed
		// before the new one is posted.
		nm.cancel(info.labelRes);

        String contentTitle = appName;
        // A non-empty app name sent with the push overrides the title and switches the small icon
        // to the platform's generic app icon.
        if(property.mAppName != null && property.mAppName.length() > 0) {
            contentTitle = property.mAppName;
            messageNotification.icon = android.R.drawable.sym_def_app_icon;
        }

        String contentText = property.mText;

        AOEDebugger.d("AOESERVICES", "applicatin name = " + appName);
        AOEDebugger.d("AOESERVICES", "package name = " + aContext.getPackageName());
        // Construct pendingIntent
        Intent msgIntent = new Intent("com.aoe.action.MESSAGE_RECEIVED");
        msgIntent.putExtra("PushType", aInfo.mType);
        msgIntent.putExtra("MsgId", aInfo.mMsgId);
        msgIntent.putExtra("appid", aInfo.mAppid);
        msgIntent.putExtra("TaskId", aInfo.mTaskId);

        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 and lets the broadcast reach receivers
        // in stopped packages; setFlags replaces any earlier flags rather than adding to them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            msgIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        // Limits delivery to receivers inside this application's own package.
        msgIntent.setPackage(aContext.getPackageName());

        messageNotification.when = System.currentTimeMillis();

		// PushPropertyData is the open page for open-app pushes (only when non-empty), the URL for
		// URL and rich pushes, and the content for custom pushes; other types carry no payload.
		if (aInfo.mType == Common.NOTI_DELIVER_OPEN_APP) {
			AOEDebugger.d("AOESERVICES", "Open app ");

			// Open activity
			if(property.mOpenPage != null && property.mOpenPage.length() > 0) {
                msgIntent.putExtra("PushPropertyData",
                        property.mOpenPage);
			}
		} else if (aInfo.mType == Common.NOTI_DELIVER_URL || aInfo.mType == Common.NOTI_DELIVER_RICHPUSH) {
			// Open url
            AOEDebugger.d("AOESERVICES", "Open url : " + property.mUrl);

			msgIntent.putExtra("PushPropertyData",
                    property.mUrl);
		} else if (aInfo.mType == Common.NOTI_DELIVER_CUSTOM) {
			msgIntent.putExtra("PushPropertyData",
                    property.mContent);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent whose
		// extras are replaced by the latest push, which fits showing only one notification at a
		// time.
		PendingIntent messagePendingIntent = PendingIntent.getBroadcast(aContext,
				0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int layoutId;
        // Type 1 selects the "aoenotificationstyle_2" layout and any other value selects
        // "aoenotificationstyle"; an id of 0 is treated as not found and falls back to the
        // standard notification.
        if(property.mNotificationType == 1) {
            layoutId = AOEResourcesUtil.getLayoutId(aContext, "aoenotificationstyle_2");
        } else {
            layoutId = AOEResourcesUtil.getLayoutId(aContext, "aoenotificationstyle");
        }
        AOEDebugger.d("AOESERVICES", "layoutId : " + layoutId);

		if (property.mNotificationType == 1) {
			// Construct the large-format notification
			if (layoutId != 0) {
				messageNotification.contentView = new RemoteViews(
						aContext.getPackageName(), layoutId);
                // Without a bitmap the method returns before notify(), and the earlier
                // notification was already cancelled above, so nothing is shown.
                if(aInfo.mBitmap == null) {
                    return;
                }

                // Only the image view is filled for this layout, so no title or text is set on it.
                messageNotification.contentView.setImageViewBitmap(AOEResourcesUtil.getId(aContext, "imgNotificationIcon"), aInfo.mBitmap);
                messageNotification.contentIntent = messagePendingIntent;
			} else {
				// no large layout: the platform's standard notification, as below
				messageNotification.setLatestEventInfo(aContext, contentTitle, contentText,
							messagePendingIntent);
			}

		} else {
			// The standard notification
			if (layoutId != 0) {
				messageNotification.contentView = new RemoteViews(
						aContext.getPackageName(), layoutId);
				// Uses the application icon even when the small icon was switched to the generic
				// one above.
				messageNotification.contentView.setImageViewResource(
						AOEResourcesUtil.getId(aContext, "imgNotificationIcon"),
						info.icon);
				messageNotification.contentView.setTextViewText(AOEResourcesUtil.getId(aContext,
						"txtNotificationTitle"), contentTitle);
				messageNotification.contentView.setTextViewText(AOEResourcesUtil.getId(aContext,
						"txtNotificationContent"), contentText);
				messageNotification.contentView.setTextViewText(AOEResourcesUtil.getId(aContext,
						"txtNotificationTime"), formatTime(System.currentTimeMillis()));
				messageNotification.contentIntent = messagePendingIntent;
			}
			else {
				messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				messageNotification.setLatestEventInfo(aContext, contentTitle, contentText,
							messagePendingIntent);
			}
		}

		// Set on every path, so tapping any of these notifications dismisses it.
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		nm.notify(info.labelRes, messageNotification);

		AOEDebugger.d("AOESERVICES", "showNotification end");
	}

	private static String formatTime(long aTime) {
        // Gives 24-hour "HH:mm" text in the device's default time zone, for example 14:05;
        // Locale.CHINA fixes the symbols used, not the zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
		// The long is boxed to a Long, which DateFormat.format(Object) reads as epoch
		// milliseconds.
		return sdf.format(aTime);
	}
}
