/*
 * Holds one notification's display data and derives facts from its key. The constructor normalises
 * the text: it trims the title and body, gives a missing app name the value "Unknown", and builds
 * a progress label from the progress values. The static key helpers split the key on "|" and read
 * fields 1, 2 and 3 as package, id and tag. The instance helpers pass the stored key to those
 * static helpers. `openOnPhone` fires the stored content intent.
 */
package hu.fendanex.notificationdecoder.notifications;

import android.app.PendingIntent;

import hu.fendanex.notificationdecoder.utils.general;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class NotificationData {
	private String logPrefix = "notificationListener";

	public PendingIntent contentIntent;

	public String appName;
	public String notificationTitle;
	public String notificationBody;
	public boolean isOngoing;
	public boolean localNotification;
	public String key;
	public String progress;
	public boolean isProgress;
	public long postTime;
	public int dismissReason;

	public NotificationData(PendingIntent contentIntent,
	                        String appName, String notificationTitle, String notificationBody,
	                        boolean isOngoing, boolean localNotification, String key, String progress, String progressMax, long postTime, int dismissReason,
	                        String logPrefix
	) {
		this.key = key;
		// The body must be non-null here, so callers pass "" rather than null.
		this.notificationBody = notificationBody.trim();
		if (StringUtils.isEmpty(notificationTitle) || notificationTitle.equals("null"))
			notificationTitle = "";
		this.notificationTitle = notificationTitle.trim();
		if (StringUtils.isEmpty(appName) || appName.equals("null"))
			appName = "Unknown";
		this.appName = appName;
		// Drops a title that the body already begins with, compared without case. For example,
		// title "Anna" and body "anna: hi" give an empty title. An empty title always matches, so
		// it stays "".
		if (this.notificationBody.toLowerCase().startsWith(this.notificationTitle.toLowerCase()))
			this.notificationTitle = "";
		this.isOngoing = isOngoing;
		this.localNotification = localNotification;
		// Equal values count as no progress. The parser's defaults ("" and "") therefore give
		// false, while "30" and "100" give "30/100".
		this.isProgress = !progress.equals(progressMax);
		this.progress = isProgress ? progress + "/" + progressMax : "";

		this.postTime = postTime;


		this.contentIntent = contentIntent;
		this.dismissReason = dismissReason;
		this.logPrefix = logPrefix;
	}

	public String getPackage() {
		return getPackage(this.key);
	}

	public static String getPackage(String key) {
		if (key == null) {
			return "";
		}
		// For the key "0|com.example|42|null|7", this returns "com.example". A key with fewer than
		// two "|" separators throws ArrayIndexOutOfBoundsException.
		return key.split(Pattern.quote("|"))[1];
	}

	public Integer getId() {
		return getId(this.key);
	}

	public static Integer getId(String key) {
		if (key == null) {
			return -1;
		}
		// For the same example key, this parses "42". A non-numeric field throws
		// NumberFormatException.
		return Integer.parseInt(key.split(Pattern.quote("|"))[2]);
	}

	public String getTag() {
		return getTag(this.key);
	}

	public static  String getTag(String key) {
		if (key == null) {
			return "";
		}
		String s = key.split(Pattern.quote("|"))[3];
		// The literal text "null" in the tag field is turned into a real null.
		return (!s.equals("null")) ? s : null;
	}

	public static boolean isDialerApp(String packageName) {
		// Uses plain substring matching on the package name, so any package containing "call" or
		// "phone" counts as a dialer app.
		return packageName.contains("dialer")
				|| packageName.contains("phone")
				|| packageName.contains("call")
				|| packageName.contains("server.telecom");
	}

	public boolean isSystem() {
		return getPackage().equals("android");
	}

	public boolean isOwn() {
		return getPackage().equals("hu.fendanex.notificationdecoder");
	}

	public boolean isDismissed() {
		// A value of -1 marks a notification that has not been dismissed; any other value is
		// treated as a dismissal reason.
		return dismissReason != -1;
	}

	public boolean openOnPhone() {
		if (contentIntent == null) return false;
		try {
			contentIntent.send();
			return true;
		} catch (PendingIntent.CanceledException e) {
			return false;
		}
	}

	@SuppressWarnings("unused")
	private void log(String s) {
		general.log(logPrefix, s);
	}
}
