/*
 * Extracts a title, body text and progress values from an Android notification. The results are
 * left in public fields for the caller to read after construction. The constructor first tries the
 * notification's extras Bundle, in this order: messaging style, inbox lines, then plain, big or
 * sub text. Only if that fails does it read string values out of the RemoteViews actions by
 * reflection, using the big content view if present, otherwise the normal content view. If the
 * text is still empty after that, it runs a second reflective pass over the content view. Each
 * step writes into the shared `title` and `text` fields, so later steps see and extend what
 * earlier ones left.
 */
package hu.fendanex.notificationdecoder.notifications;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.MessagingStyle.Message;

import hu.fendanex.notificationdecoder.utils.general;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NotificationTextParser {
	public String progress = "";
	public String progressMax = "";
	private String logPrefix = "notificationListener";
	public String title = null;
	public String text = "";

	public NotificationTextParser(Context context, Notification notification, String logPrefix) {
		this.logPrefix = logPrefix;
		// Successful extras parsing skips both reflective fallbacks.
		if (tryParseNatively(context, notification))
			return;
		getExtraBigData(notification);
		// The second reflective pass runs only when the first left no text, because it overwrites
		// `text` instead of appending to it.
		if (text.isEmpty())
			tryParseContentView(context, notification);
		if (text.isEmpty())
			log("text is empty!!! " + notification.toString());
	}

	public boolean tryParseNatively(Context context, Notification notification) {
		Bundle extras = getExtras(notification);
		log("tryParseNatively, extras: " + extras.toString());
		if (extras == null)
			return false;
		// Determinate progress copies both values. An indeterminate bar is shown as the fixed pair
		// 50/100, so `NotificationData` still sees unequal values and marks the notification as in
		// progress.
		if (extras.get(Notification.EXTRA_PROGRESS) != null) {
			progress = extras.get(Notification.EXTRA_PROGRESS).toString();
			progressMax = extras.get(Notification.EXTRA_PROGRESS_MAX).toString();
		} else if (extras.get(Notification.EXTRA_PROGRESS_INDETERMINATE) != null) {
			if (extras.get(Notification.EXTRA_PROGRESS_INDETERMINATE).toString().equals("true")){
				progress = "50";
				progressMax = "100";
			}
		}
		// Messaging style goes first so that conversation messages take priority over the generic
		// text extras, which such notifications usually also carry.
		if (parseMessageStyleNotification(context, notification, extras)) {
			log("parseMessageStyleNotification done");
			return true;
		}
		// Requiring at least one line protects `parseInboxNotification`, which indexes the array
		// without checking its length.
		if (extras.get(Notification.EXTRA_TEXT_LINES) != null && extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length > 0) {
			if (parseInboxNotification(context, extras)) {
				log("parseInboxNotification done");
				return true;
			}
		}
		if (extras.get(Notification.EXTRA_TEXT) != null ||
				extras.get(Notification.EXTRA_TEXT_LINES) != null ||
				extras.get(Notification.EXTRA_BIG_TEXT) != null) {
			if (extras.get(Notification.EXTRA_TITLE_BIG) != null) {
				CharSequence bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
				// A big title of 40 or more characters is swapped for the regular title when one
				// exists. A shorter big title is kept as is.
				if (bigTitle.length() >= 40 && extras.get(Notification.EXTRA_TITLE) != null) {
					title = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
					log("getCharSequence(Notification.EXTRA_TITLE) done");
				} else {
					title = bigTitle.toString();
					log("bigTitle.toString() done");
				}
			} else if (extras.get(Notification.EXTRA_TITLE) != null) {
				title = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
				log("getCharSequence(Notification.EXTRA_TITLE) done");
			}
			// The text sources are tried in order: lines, then big text, then plain text. Each
			// line is followed by a blank line, and the final trim removes the trailing separator.
			if (extras.get(Notification.EXTRA_TEXT_LINES) != null) {
				for (CharSequence line : extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
					text += formatCharSequence(line) + "\n\n";
				text = text.trim();
				log("extras.get(Notification.EXTRA_TEXT_LINES) != null done");
			} else if (extras.get(Notification.EXTRA_BIG_TEXT) != null) {
				text = formatCharSequence(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
				log("formatCharSequence(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)) done");
			} else {
				text = formatCharSequence(extras.getCharSequence(Notification.EXTRA_TEXT));
				log("formatCharSequence(extras.getCharSequence(Notification.EXTRA_TEXT)) done");
			}
			if (extras.get(Notification.EXTRA_SUB_TEXT) != null) {
				// Sub text is always added after a blank line, even when the main text came out
				// empty.
				text = text.trim() + "\n\n" + formatCharSequence(extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
				log("(extras.get(Notification.EXTRA_SUB_TEXT) != null) done");
			}
		} else {
			log("EXTRA_TEXT EXTRA_TEXT_LINES EXTRA_BIG_TEXT missing");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only if at least one message had non-empty text. Otherwise the caller goes on
	 * to the inbox and plain-text paths, which overwrite `title` again.
	 */
	public boolean parseMessageStyleNotification(Context context, Notification notification, Bundle extras) {
		NotificationCompat.MessagingStyle messagingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
		if (messagingStyle == null)
			return false;
		// The title falls back from the conversation title to the big title, then to the plain
		// title. `formatCharSequence` turns null into "", so `title` is never null after this.
		title = formatCharSequence(messagingStyle.getConversationTitle());
		if (TextUtils.isEmpty(title)) {
			title = formatCharSequence(extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
		}
		if (TextUtils.isEmpty(title)) {
			title = formatCharSequence(extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		if (title == null)
			title = "";

		boolean stopFirst = general.dataHolder(context).isDisplayOnlyNewest();
		boolean reverse = general.dataHolder(context).isInboxReverse();
		if (stopFirst) //showing only the newest always walks the list in reverse
			reverse = true;
		log("parseMessageStyleNotification stopFirst:" + stopFirst + " reverse:" + reverse);

		List<Message> messages = new ArrayList<>(messagingStyle.getMessages());
		log("parseMessageStyleNotification multilines messages size:" + messages.size());
		// `j` walks the messages forwards or backwards. When only the newest is wanted, the loop
		// stops after the first message visited, which is the last one in the list.
		text = "";
		int j = 0;
		if (reverse)
			j=messages.size()-1;
		if (messages.size() > 0) {
			while (true) {
				Message message = messages.get(j);
				String name = "";
				// Sender names are shown only in group conversations. A message without a sender
				// is taken as the user's own and gets the user display name.
				if (messagingStyle.isGroupConversation()) {
					if (message.getSender() == null) {
						name = formatCharSequence(messagingStyle.getUserDisplayName());
					} else {
						name = formatCharSequence(message.getSender());
					}
				}
				// Drops a name that repeats the title, for example the name "Bob" under the title
				// "Bob" or "Bob (2)".
				if (title.equals(name) || title.startsWith(name + " ("))
					name = "";
				if (message.getText() != null && !message.getText().toString().isEmpty()) {
					// Several messages become "- " lines, and the "- " appears even when the name
					// is empty. A single message, or newest-only mode, gives "Name: text", or the
					// bare text when there is no name. For example, group messages from Ann and
					// Bob give "Ann- hi\nBob- yo\n".
					text += name.trim() +
							(messages.size() == 1 || stopFirst ? (name.isEmpty() ? "" : ": ") : "- ") +
							message.getText() + "\n";
				}
				if (stopFirst) break;

				if (reverse) {
					j--;
					if (j<0)
						break;
				} else {
					j++;
					if (j >= messages.size())
						break;
				}
			}
		}
		return !text.isEmpty();
	}

	public boolean parseInboxNotification(Context context, Bundle extras) {
		// Without a plain title this returns false, leaving the generic text path in
		// `tryParseNatively` to handle the lines.
		if (extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
			title = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
			CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

			boolean stopFirst = general.dataHolder(context).isDisplayOnlyNewest();
			boolean reverse = general.dataHolder(context).isInboxReverse();
			if (stopFirst) //showing only the newest always walks the list in reverse
				reverse = true;
			log("parseInboxNotification stopFirst:" + stopFirst + " reverse:" + reverse);

			int j = 0;
			if (reverse) //ha az elsőt akarjuk, akkor fordítva indulunk
				j=lines.length-1;
			while (true) {
				// In list mode each line gets a "- " prefix. The prefix is left off when there is
				// only one line or only the newest is shown.
				text += (stopFirst || lines.length == 1 ? "" : "- ") + formatCharSequence(lines[j]) + "\n";
				if (stopFirst) break;

				if (reverse) {
					j--;
					if (j<0)
						break;
				} else {
					j++;
					if (j >= lines.length)
						break;
				}
			}
			text = text.trim();
			return true;
		}
		return false;
	}

	/**
	 * Scans every declared field named mActions on the RemoteViews class, and then each field of
	 * each action. A field named "value" supplies that action's text.
	 */
	private void tryParseContentView(Context context, Notification notification) {
		RemoteViews remoteView = notification.bigContentView;

		if (remoteView == null)
			remoteView = notification.contentView;

		log("tryParseContentView tPV remoteView:" + ((remoteView != null) ? remoteView.toString() : "null"));

		if (remoteView == null) {
			return;
		}

		Class<?> secretClass = remoteView.getClass();
		try {
			ArrayList<String> rText = new ArrayList<>();
			String rTitle = "";


			Field[] outerFields = secretClass.getDeclaredFields();
			for (int i = 0; i < outerFields.length; i++) {
				if (outerFields[i].getName().equals("mActions")) {

					outerFields[i].setAccessible(true);

					log("tryParseContentView tPV outerFields[" + i + "].getName :" + outerFields[i].getName());

					ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(remoteView);

					for (Object action : actions) {
						Field[] fields = action.getClass().getDeclaredFields();

						log("tryParseContentView tPV action:" + ((action != null) ? action.toString() : "null"));

						log("tryParseContentView tPV innerFields:" + ((fields != null) ? fields.toString() : "null"));

						Object value = null;
						for (Field field : fields) {
							field.setAccessible(true);
							log("tryParseContentView tPV field:" + ((field != null) ? field.getName() : "null"));
							try {
								if (field.getName().equals("value")) {
									log("tryParseContentView tPV field value:" + field.get(action));
									value = field.get(action);
								} else if (field.getName().equals("methodName")) {
									log("tryParseContentView tPV field methodName:" + field.get(action));
									String methodName = field.get(action).toString();
								} else if (field.getName().equals("type")) {
									log("tryParseContentView tPV field type:" + field.get(action));
									Integer type = Integer.valueOf(field.getInt(action));
								} else if (field.getName().equals("viewId")) {
									log("tryParseContentView tPV field viewId:" + field.get(action));
									Integer viewId = Integer.valueOf(field.getInt(action));
								}
							} catch (Exception e) {
								e.printStackTrace();
								log("tryParseContentView tPV field.get error:" + e.toString());
							}
						}
						if (value != null && !value.toString().isEmpty()) {
							// The first non-empty value becomes the title and later values become
							// text lines. When only one value is found, it is moved into `text`
							// and the title is cleared.
							if (rTitle.isEmpty()) {
								rTitle = value.toString();
							} else {
								rText.add(value.toString());
							}
						}
					}
					if (!rTitle.isEmpty())
						title = rTitle;
					text = "";
					for (String t : rText) {
						text += t + "\n";
					}
					text = text.trim();
					if (text.isEmpty() && !rTitle.isEmpty()) {
						text = rTitle;
						title = "";
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			log("tryParseContentView tPV Exception:" + e.toString());
		}
	}

	/**
	 * Turns null into "", so callers can concatenate without checks. Any other input becomes its
	 * plain string.
	 */
	private String formatCharSequence(CharSequence charSequence) {
		if (charSequence == null)
			return "";
		if (!(charSequence instanceof SpannableString))
			return charSequence.toString();

		return ((SpannableString) charSequence).toString();
	}

	/**
	 * Trims the text on both sides of `index` where they meet the insert. For example, ("ab cd",
	 * "X", 2) gives "abX cd".
	 */
	private static String insertString(
			String originalString,
			String stringToBeInserted,
			int index) {
		String newString = originalString.substring(0, index).trim()
				.concat(stringToBeInserted).trim()
				.concat(originalString.substring(index));

		return newString.trim();
	}

	public void log(String s) {
		general.log(logPrefix, s);
	}

	private void getExtraData(Notification notification) {
		log("getExtraData");
		RemoteViews remoteView = notification.contentView;
		if (remoteView == null)
			return;
		parseRemoteView(remoteView);
	}

	/**
	 * Falls back to the normal content view when the big content view is null or the field does
	 * not exist at runtime.
	 */
	private void getExtraBigData(Notification notification) {
		log("getExtraBigData");
		RemoteViews remoteView;
		try {
			remoteView = notification.bigContentView;
		} catch (NoSuchFieldError nsfe) {
			getExtraData(notification);
			return;
		}
		if (remoteView == null) {
			getExtraData(notification);
			return;
		}
		parseRemoteView(remoteView);

	}

	private void parseRemoteView(RemoteViews remoteView) {
		log("parseRemoteView");
		try {
			// `viewId` is declared on the base Action class, so it is looked up there instead of
			// on the concrete action class.
			Class<?> remoteViewsActionClass = Class.forName("android.widget.RemoteViews$Action");
			Field actionsField = RemoteViews.class.getDeclaredField("mActions");
			actionsField.setAccessible(true);

			ArrayList<Object> actions = (ArrayList<Object>) actionsField.get(remoteView);
			for (Object action : actions) {
				// Only ReflectionAction entries carrying a string or char sequence are used. Every
				// other action type is skipped.
				if (!action.getClass().getName().contains("$ReflectionAction"))
					continue;
				Field typeField = action.getClass().getDeclaredField("type");
				typeField.setAccessible(true);
				int type = typeField.getInt(action);

				if (type != 9 && type != 10) //SET_STRING = 9; SET_CHAR_SEQUENCE = 10;
					continue;

				int viewId = -1;
				try {
					Field viewIdField = remoteViewsActionClass.getDeclaredField("viewId");
					viewIdField.setAccessible(true);
					viewId = viewIdField.getInt(action);
				} catch (NoSuchFieldException ignored) {
				}

				Field valueField = action.getClass().getDeclaredField("value");
				valueField.setAccessible(true);
				CharSequence value = (CharSequence) valueField.get(action);

				log("valueField.get(action): " + value);
				// Skips ellipsis placeholders and anything that parses as an int, such as
				// counters. Digit strings too long for an int fail to parse and are kept.
				if (value == null || value.equals("...") || NotificationTextParser.isInteger(value.toString()))
					continue;
				// Skips a value already contained in the accumulated text, which prevents the same
				// string from appearing twice.
				if (text.contains(value))
					continue;
				if (viewId == android.R.id.title) {
					// For the title view, the longest value seen so far wins. Every other view id
					// is appended to `text` as a new line.
					if (title == null || title.length() < value.length())
						title = value.toString().trim();
				} else {
					text += formatCharSequence(value) + "\n";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bundle getExtras(Notification notification) {
		try {
			Field extrasField = Notification.class.getDeclaredField("extras");
			extrasField.setAccessible(true);
			// A notification without extras gets an empty Bundle, so callers can query it. A
			// failure in the reflection itself returns null.
			Bundle b = (Bundle) extrasField.get(notification);
			return b != null ? b : new Bundle();
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Uses `Integer.parseInt`, so a leading sign is accepted, while decimals, blank input and
	 * values beyond int range all return false.
	 */
	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
