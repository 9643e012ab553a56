// Stand-in for the Google Analytics for Android tracker (com.google.android.apps.analytics),
// which is not available here: it keeps no data and sends nothing. Only the members that
// analytics/AnalyticsTracker.java calls are here: start, a (page view), b (event), b() (dispatch)
// and d (stop).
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

   public void a(String page) {
   }

   public void b(String action) {
   }

   public boolean b() {
      return false;
   }

   public void d() {
   }
}
