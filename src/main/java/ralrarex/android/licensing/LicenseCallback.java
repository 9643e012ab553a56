/*
 * Receives license results for a LicenseChecker and records them in its package-private fields,
 * where the checker's getters expose them to a polling caller.
 */
package ralrarex.android.licensing;

import com.android.vending.licensing.k;
import com.android.vending.licensing.l;

final class LicenseCallback implements k {
   final LicenseChecker checker;

   private LicenseCallback(LicenseChecker outer) {
      super();
      this.checker = outer;
   }

   LicenseCallback(LicenseChecker outer, byte unused) {
      this(outer);
   }

   @Override
   public final void a() {
      // Each result method sets finished to 1 to mark the check as done. a(int) only records
      // validUntil and leaves finished unchanged.
      this.checker.finished = 1;
      this.checker.state = 1;
   }

   @Override
   public final void b() {
      this.checker.finished = 1;
      this.checker.state = 2;
   }

   @Override
   public final void a(l errorCode) {
      this.checker.finished = 1;
      this.checker.state = 0;
      this.checker.errorMessage = errorCode.toString();
   }

   @Override
   public final void a(int validUntil) {
      this.checker.validUntil = validUntil;
   }
}
