// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.methods.events.DhApiEventRegister (only the members MC³ calls).
package com.seibel.distanthorizons.api.methods.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class DhApiEventRegister {
    private static final Map<Class<?>, List<Object>> HANDLERS = new ConcurrentHashMap<>();

    private DhApiEventRegister() {
    }

    public static <T> void on(Class<T> eventType, T handler) {
        HANDLERS.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Calls every handler registered for the event type, in registration order. */
    public static <T> void fire(Class<T> eventType, Consumer<? super T> call) {
        for (Object handler : HANDLERS.getOrDefault(eventType, List.of())) {
            call.accept(eventType.cast(handler));
        }
    }
}
