// Stand-in for the obfuscated licence checker class of the Android Market licensing library
// (the code imports it as com.android.vending.licensing.g). The real library is not available
// here, so this stand-in plays a licence server that always refuses.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class g {
   public g(Context context, r policy, String publicKey) {
   }

   /** Checks the licence: the answer, always "not licensed", comes back on the main thread a
    * second later, as a reply from the licence server would. */
   public synchronized void a(final k callback) {
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
         public void run() {
            callback.b();
         }
      }, 1000);
   }
}
