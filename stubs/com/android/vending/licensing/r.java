// Stand-in for the obfuscated licence policy class of the Android Market licensing library
// (com.android.vending.licensing.r), which the checker is built with.
package com.android.vending.licensing;

public class r {
}
