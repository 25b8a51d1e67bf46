package com.example.mobilewaitersl;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host set-up: Robolectric's SystemClock.sleep only moves its fake clock, so the plan's online-orders
 * poll thread (SystemClock.sleep between polls) would flood the main looper; here it sleeps as on a phone.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Re-set the interrupt flag so the calling thread can still see the interrupt;
            // swallowing it would hide the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
