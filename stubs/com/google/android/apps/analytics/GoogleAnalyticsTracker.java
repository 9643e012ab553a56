// Stand-in for the Google Analytics for Android tracker (com.google.android.apps.analytics),
// which is not available here: it keeps no data and sends nothing. Only the members that
// analytics/AnalyticsTracker.java calls are here: start, trackPageView, b (an event, under the
// name the code calls), dispatch and stop.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
   private static GoogleAnalyticsTracker instance;

   public static GoogleAnalyticsTracker getInstance() {
      if (instance == null) {
         instance = new GoogleAnalyticsTracker();
      }
      return instance;
   }

   public void start(String account, Context context) {
   }

   public void trackPageView(String page) {
   }

   public void b(String action) {
   }

   public boolean dispatch() {
      return false;
   }

   public void stop() {
   }
}
