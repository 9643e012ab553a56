// Stand-in for the obfuscated licence check callback interface of the Android Market licensing
// library (com.android.vending.licensing.k): a() allowed, b() not allowed, a(l) application
// error, a(int) the validity value.
package com.android.vending.licensing;

public interface k {
   void a();

   void b();

   void a(l errorCode);

   void a(int validUntil);
}
