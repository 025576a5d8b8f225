// Stand-in for EBWizardry's own event bus (com.binaris.wizardry.core.event.WizardryEventBus): listeners per
// event class; a posted event reaches the listeners of its class and of its superclasses.
package com.binaris.wizardry.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WizardryEventBus {
    private static final WizardryEventBus INSTANCE = new WizardryEventBus();
    private final Map<Class<?>, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();

    private WizardryEventBus() {
    }

    public static WizardryEventBus getInstance() { return INSTANCE; }

    public <T> void register(Class<T> eventClass, EventListener<? super T> listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void post(Object event) {
        for (Class<?> type = event.getClass(); type != null; type = type.getSuperclass()) {
            for (EventListener listener : listeners.getOrDefault(type, List.of())) listener.onEvent(event);
        }
    }
}
