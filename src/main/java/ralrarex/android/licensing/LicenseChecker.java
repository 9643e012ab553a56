/*
 * Runs a license check whose outcome callers poll. check resets the result fields and hands the
 * LicenseCallback to the underlying checker. Callers then wait until isFinished returns 1 before
 * reading the state, error message and expiry.
 */
package ralrarex.android.licensing;

import android.app.Activity;

import com.android.vending.licensing.g;
import com.android.vending.licensing.k;
import com.android.vending.licensing.r;

public final class LicenseChecker {
   private k callback = new LicenseCallback(this, (byte)0);
   private g checker;
   int finished;
   int state;
   String errorMessage;
   int validUntil;

   public LicenseChecker(Activity activity) {
      super();
      this.finished = 0;
      this.state = 2;
      this.checker = new g(activity, new r(), "YOUR_LICENSE_PUBLIC_KEY");
   }

   public void check() {
      this.finished = 0;
      this.state = 2;
      // Stays at Integer.MAX_VALUE unless the callback reports a value. errorMessage is not reset
      // here, so it is meaningful only when state is 0.
      this.validUntil = Integer.MAX_VALUE;
      this.checker.a(this.callback);
   }

   public int isFinished() {
      return this.finished;
   }

   public int getState() {
      return this.state;
   }

   public String getErrorMessage() {
      return this.errorMessage;
   }

   public int getValidUntil() {
      return this.validUntil;
   }
}
