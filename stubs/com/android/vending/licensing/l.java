// Stand-in for the obfuscated application error code of the Android Market licensing library
// (com.android.vending.licensing.l). The stand-in server never reports one.
package com.android.vending.licensing;

public class l {
}
