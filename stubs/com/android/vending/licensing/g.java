// Stand-in for the obfuscated licence checker class of the Android Market licensing library
// (the code imports it as com.android.vending.licensing.g). The real library is not available
// here, so this stand-in plays a licence server that always refuses.
package com.android.vending.licensing;

import android.content.Context;

public class g {
   public g(Context context, r policy, String publicKey) {
   }

   /** Checks the licence: the answer is always "not licensed". */
   public synchronized void a(k callback) {
      callback.b();
   }
}
