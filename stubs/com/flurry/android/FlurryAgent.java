/*
 * Stand-in for the analytics library's entry point, which no registry serves. This build reports
 * nothing: both calls do nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
