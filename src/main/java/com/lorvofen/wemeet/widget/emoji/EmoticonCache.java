package com.lorvofen.wemeet.widget.emoji;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Turns the web addresses in chat texts into tappable links in the bubble's link colour, and
 * keeps the results of recent texts so a list row that is shown again needs no new scan.
 */
public class EmoticonCache {

	private static EmoticonCache instance;

	/**
	 * Holds at most 200 converted texts, counted by entries, and drops the least recently used.
	 */
	private final LruCache<String, CharSequence> cache = new LruCache<String, CharSequence>(200);

	/**
	 * Synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized EmoticonCache getInstance() {
		if (instance == null) {
			instance = new EmoticonCache();
		}
		return instance;
	}

	private EmoticonCache() {
	}

	/** The links of the texts converted next get this colour. */
	public LinkText withColor(int color) {
		return new LinkText(color);
	}

	public LinkText textColor(int color) {
		return withColor(color);
	}

	/** Texts with their links in one colour. */
	public class LinkText {
		private final int color;

		LinkText(int color) {
			this.color = color;
		}

		/** The text with each web address as a link; null stays null. */
		public CharSequence convert(Context context, String text) {
			if (text == null) {
				return null;
			}
			// The colour is part of the key, so one text shown in two bubble colours is cached
			// twice, each with its own link colour.
			String key = color + ":" + text;
			CharSequence result = cache.get(key);
			// Two callers missing at the same time both convert, and the later put replaces an
			// equal result.
			if (result == null) {
				result = linkify(text);
				cache.put(key, result);
			}
			return result;
		}

		public CharSequence format(Context context, String text) {
			return convert(context, text);
		}

		private CharSequence linkify(String text) {
			SpannableString spannable = new SpannableString(text);
			Matcher matcher = Patterns.WEB_URL.matcher(text);
			boolean found = false;
			while (matcher.find()) {
				String url = matcher.group();
				if (!url.contains("://")) {
					url = "http://" + url;
				}
				spannable.setSpan(new ColoredLink(url, color), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				found = true;
			}
			// A text without addresses is returned as the plain string, with no spannable copy.
			return found ? spannable : text;
		}
	}

	private static class ColoredLink extends URLSpan {
		private final int color;

		ColoredLink(String url, int color) {
			super(url);
			this.color = color;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super applies the link colour and the underline. The colour is then replaced, and
			// the underline stays.
			super.updateDrawState(ds);
			ds.setColor(color);
		}
	}
}
