/*
 * Checks the two Starlight mixin handlers by calling their private callbacks reflectively on empty
 * subclasses that expose the mixin fields. It also checks how StarlightQueueLimits reads its two
 * system properties. For that, a second copy of the limits class is loaded in a throwaway class
 * loader, so its static fields are computed again under each property setting, and both properties
 * are cleared afterwards.
 */
package dev.mc3.compat.starlight.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.compat.starlight.StarlightQueueLimits;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The Starlight limits as the two mixins apply them, and the system properties they are read from. */
class StarlightQueueLimitsTest {
    /**
     * Empty subclasses give instances whose queue and pool fields the tests can set directly.
     */
    private static final class Engine extends StarLightEngineQueueMixin {
    }

    private static final class Interface extends StarLightInterfacePoolMixin {
    }

    @Test
    void destroyedCachesFreeOversizedQueuesAndKeepTheOthers() throws Exception {
        Engine engine = new Engine();
        // Exactly at the limit, so it must be kept; the increase queue is one element over and
        // must be replaced.
        long[] kept = new long[StarlightQueueLimits.MAX_RETAINED_QUEUE_LENGTH];
        engine.increaseQueue = new long[StarlightQueueLimits.MAX_RETAINED_QUEUE_LENGTH + 1];
        engine.increaseQueueInitialLength = 12;
        engine.decreaseQueue = kept;
        engine.decreaseQueueInitialLength = 34;

        handler(StarLightEngineQueueMixin.class, "mc3$releaseOversizedQueues").invoke(engine, new CallbackInfo());

        // The oversized queue is swapped for one of the initial length and its initial length
        // reset to 0, while the in-limit queue and its 34 stay untouched.
        assertEquals(StarlightQueueLimits.INITIAL_QUEUE_LENGTH, engine.increaseQueue.length);
        assertEquals(0, engine.increaseQueueInitialLength);
        assertSame(kept, engine.decreaseQueue);
        assertEquals(34, engine.decreaseQueueInitialLength);
    }

    @Test
    void releaseIsRefusedOnceThePoolIsFull() throws Exception {
        Interface lights = new Interface();
        lights.cachedSkyPropagators = new ArrayDeque<>();
        Method release = handler(StarLightInterfacePoolMixin.class, "mc3$capSkyPool");
        // Fills the sky pool to one below the cap, so the first release goes through and the
        // release after one more entry is cancelled.
        for (int i = 0; i < StarlightQueueLimits.MAX_POOLED_ENGINES - 1; i++) {
            ((ArrayDeque<Object>) lights.cachedSkyPropagators).add(new Object());
        }

        CallbackInfo below = new CallbackInfo();
        release.invoke(lights, below);
        ((ArrayDeque<Object>) lights.cachedSkyPropagators).add(new Object());
        CallbackInfo full = new CallbackInfo();
        release.invoke(lights, full);
        CallbackInfo unbound = new CallbackInfo();
        // Only the sky pool was set up on this object.
        handler(StarLightInterfacePoolMixin.class, "mc3$capBlockPool").invoke(lights, unbound);

        assertFalse(below.isCancelled());
        assertTrue(full.isCancelled());
        assertFalse(unbound.isCancelled(), "a pool that did not bind leaves the release alone");
    }

    @Test
    void propertiesHaveDefaultsAndABadValueFallsBackToThem() throws Exception {
        // Expected defaults: 4 MiB elements for the retained queue, and half the processors but at
        // least 2 for the engine pool, so 2 on a 4-core machine and 4 on 8.
        int processors = Runtime.getRuntime().availableProcessors();
        assertEquals(4 * 1024 * 1024, limit("MAX_RETAINED_QUEUE_LENGTH", null));
        assertEquals(Math.max(2, processors / 2), limit("MAX_POOLED_ENGINES", null));
        assertEquals(1000, limit("MAX_RETAINED_QUEUE_LENGTH", "1000"));
        // A value that is not a number falls back to the default instead of failing.
        assertEquals(4 * 1024 * 1024, limit("MAX_RETAINED_QUEUE_LENGTH", "lots"));
        assertEquals(3, limit("MAX_POOLED_ENGINES", "3"));
    }

    private static Method handler(Class<?> mixin, String name) throws Exception {
        // The handlers are private and take only a CallbackInfo, so they are found by name and
        // made accessible.
        Method method = mixin.getDeclaredMethod(name, CallbackInfo.class);
        method.setAccessible(true);
        return method;
    }

    /** Loads a fresh copy of the limits with both properties set to {@code value} (or unset) and reads one. */
    @SuppressWarnings("unchecked")
    private static int limit(String field, String value) throws Exception {
        // Both properties get the same value in each call, so no setting left by an earlier call
        // can leak in.
        String[] properties = {"mc3.starlight.maxRetainedQueue", "mc3.starlight.enginePool"};
        try {
            for (String property : properties) {
                if (value == null) {
                    System.clearProperty(property);
                } else {
                    System.setProperty(property, value);
                }
            }
            // The loader defines the class from the parent's bytes inside its initializer, so the
            // loadClass that follows finds it already loaded there and runs its static initializer
            // again instead of returning the parent's copy.
            Class<?> fresh = new ClassLoader(StarlightQueueLimitsTest.class.getClassLoader()) {
                {
                    String name = StarlightQueueLimits.class.getName();
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }.loadClass(StarlightQueueLimits.class.getName());
            // getField needs the limit to be a public static field; null is the receiver for a
            // static read.
            return fresh.getField(field).getInt(null);
        } finally {
            for (String property : properties) {
                System.clearProperty(property);
            }
        }
    }
}
