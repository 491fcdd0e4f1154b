/*
 * Checks that firing the server-started event outlives a listener that throws, calls a listener
 * added twice only once, ignores a null listener, and calls nothing once the listeners are
 * removed.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PregenApiImplTest {
    @Test
    void aThrowingListenerIsSkippedAndTheOthersAreStillCalledOnceEach() {
        AtomicInteger calls = new AtomicInteger();
        PregenListener broken = new PregenListener() {
            @Override
            public void onServerStarted() {
                calls.incrementAndGet();
                throw new IllegalStateException("broken listener");
            }
        };
        PregenListener counting = new PregenListener() {
            @Override
            public void onServerStarted() {
                calls.addAndGet(10);
            }
        };
        PregenApiImpl.INSTANCE.addListener(broken);
        PregenApiImpl.INSTANCE.addListener(counting);
        PregenApiImpl.INSTANCE.addListener(counting);
        PregenApiImpl.INSTANCE.addListener(null);
        try {
            PregenApiImpl.fireServerStarted();
            // 1 from the throwing listener plus 10 from the counting one gives 11, which shows
            // that the second registration of counting did not add a second call.
            assertEquals(11, calls.get());
        } finally {
            // Removing in finally keeps the shared INSTANCE free of these listeners for other
            // tests, even when the assertion fails.
            PregenApiImpl.INSTANCE.removeListener(broken);
            PregenApiImpl.INSTANCE.removeListener(counting);
        }
        PregenApiImpl.fireServerStarted();
        // With both removed, the second fire calls nothing, so the count stays 11.
        assertEquals(11, calls.get());
    }
}
