// Stand-in for net.minecraftforge.eventbus.EventBus: the bus behind MinecraftForge.EVENT_BUS and the
// mod bus. Priorities, cancelation, generic filters and subtype delivery are honoured.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** One registered listener. */
    private record Listener(Object owner, Class<?> eventType, Type genericFilter, EventPriority priority,
                            boolean receiveCanceled, Consumer<Event> target) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    public EventBus() {
    }

    /**
     * Registering the same target twice adds its listeners twice here, whereas Forge returns early
     * when that target is already registered.
     */
    @Override
    public void register(Object target) {
        if (target instanceof Class<?> clazz) {
            for (Method method : clazz.getMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + " to be static because register() was called with a class type. "
                            + "Either make the method static or call register() with an instance of " + clazz.getName() + ".");
                }
                registerMethod(clazz, null, method);
            }
        } else {
            for (Method method : target.getClass().getMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + " to NOT be static because register() was called with an instance type. "
                            + "Either make the method non-static or call register(" + target.getClass().getName() + ".class).");
                }
                registerMethod(target, target, method);
            }
        }
    }

    private void registerMethod(Object owner, Object instance, Method method) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires "
                    + params.length + " arguments; event handler methods must take exactly one Event subtype argument.");
        }
        Type filter = null;
        if (GenericEvent.class.isAssignableFrom(params[0])) {
            Type generic = method.getGenericParameterTypes()[0];
            if (generic instanceof ParameterizedType pt) {
                Type arg = pt.getActualTypeArguments()[0];
                if (arg instanceof ParameterizedType inner) {
                    arg = inner.getRawType();
                }
                if (arg instanceof Class<?>) {
                    filter = arg;
                }
            }
        }
        try {
            method.setAccessible(true);
        } catch (RuntimeException ignored) {
            // public methods of non-exported classes stay callable through the interface path
        }
        SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
        Consumer<Event> invoker = event -> {
            try {
                method.invoke(instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };
        add(new Listener(owner, params[0], filter, annotation.priority(), annotation.receiveCanceled(), invoker));
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        Class<T> eventType = resolveEventType(consumer);
        if (GenericEvent.class.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException("Cannot register a generic event listener with addListener, use addGenericListener");
        }
        addListener(priority, receiveCancelled, eventType, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, eventType, null, priority, receiveCancelled, (Consumer<Event>) consumer));
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        addGenericListener(genericClassFilter, EventPriority.NORMAL, consumer);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, Consumer<T> consumer) {
        addGenericListener(genericClassFilter, priority, false, resolveEventType(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority,
            boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, eventType, genericClassFilter, priority, receiveCancelled, (Consumer<Event>) (Consumer<?>) consumer));
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> resolveEventType(Consumer<?> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        return (Class<T>) type;
    }

    private synchronized void add(Listener listener) {
        int index = listeners.size();
        // stays sorted by priority; equal priorities keep registration order
        while (index > 0 && listeners.get(index - 1).priority().ordinal() > listener.priority().ordinal()) {
            index--;
        }
        listeners.add(index, listener);
    }

    @Override
    public boolean post(Event event) {
        Listener[] snapshot;
        synchronized (this) {
            snapshot = listeners.toArray(new Listener[0]);
        }
        for (Listener listener : snapshot) {
            if (!listener.eventType().isInstance(event)) {
                continue;
            }
            if (listener.genericFilter() != null
                    && !(event instanceof GenericEvent<?> generic && listener.genericFilter().equals(generic.getGenericType()))) {
                continue;
            }
            if (event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            // An exception thrown by a listener leaves post directly here, whereas Forge first
            // hands it to the bus's exception handler, which logs it, and then rethrows it.
            listener.target().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }
}
