/*
 * Every test class run with this runner first makes sure SiteServer is up, since start does
 * nothing after the first call in the JVM. The server's and the HTTP client's packages are kept
 * out of Robolectric's instrumenting class loader. waitFor is the tests' one way to wait for the
 * app's background threads, alternating short sleeps with draining the main looper.
 */
package ru.drarovio.statuses;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.SiteServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric with the stand-in server of stubs/server running once for the whole JVM. The app's
 * Apache HTTP client is taken whole from httpclient, not mixed with android-all's few
 * org.apache.http classes, which break its HTTPS.
 */
public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            SiteServer.start();
        } catch (Exception e) {
            // A server that can't start, for instance when ports 80 or 443 can't be bound, is
            // reported once as an initialization error of the test class.
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes not acquired by the sandbox loader come from the ordinary one, so tests read the
        // same SiteServer statics (statuses, sessions, networkStatus) that the server started here
        // fills, not a separate empty copy.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").doNotAcquirePackage("org.apache.http").build();
    }

    /** Runs the main looper until the app's background work makes done true (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        // 500 rounds of 20 ms give the 10 s bound; the condition is tested before each sleep, so
        // one already true returns without idling.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Runs the tasks posted to the main looper, such as results the app's background work
            // hands back to the UI thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Tested once more after the loop, so work finished by the last idle still counts.
        assertTrue("timed out", done.getAsBoolean());
    }
}
