/*
 * Runs one licence check on a freshly set-up TestApplication activity, then lets the main looper
 * run a simulated second so that queued callbacks complete. It expects isFinished to give 1 and
 * getState to give anything but 1.
 */
package ralrarex.android.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestApplication;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
  @Test
  public void licenceCheckEndsRefused() {
    LicenseChecker checker = new LicenseChecker(Robolectric.buildActivity(TestApplication.class).setup().get());
    checker.check();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertEquals(1, checker.isFinished());
    assertNotEquals(1, checker.getState());
  }
}
