/*
 * Robolectric test helpers. install registers a package with the shadow package manager, so code
 * that lists installed apps finds it. waitFor polls a condition while draining the main looper, so
 * posted work can finish.
 */
package com.eltevel.gameboosterpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Shared test helpers: a fake installed package and a bounded wait on the main looper. */
public final class Fixtures {
    private Fixtures() {}

    public static PackageInfo install(String pkg, String label, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.name = label;
        // nonLocalizedLabel is returned as the label, so tests see the given text without a string
        // resource.
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return pi;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(10, done);
    }

    /** Sleeps 50 ms and idles the main looper until done, for at most the given seconds, then asserts done. */
    public static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        // There are 20 rounds of 50 ms per second, so the default 10 seconds allows 200 checks.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }
}
