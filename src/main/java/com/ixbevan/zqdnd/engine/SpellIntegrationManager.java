/*
 * Forwards spell-cast events from several optional spell mods to NativeTriggerBridge.fireSpell,
 * and it reaches those mods only through reflection, so none of them is needed at compile time.
 * init registers a listener for each provider. Four go on the Forge event bus, and the wizardry
 * one goes on that mod's own bus through a dynamic proxy. Each listener passes the raw event to
 * handleForge with a provider tag. handleForge then uses per-provider getter and field names to
 * pull out the caster, spell id and school. All lookups go through read, and failures are either
 * swallowed or logged at debug level.
 */
package com.ixbevan.zqdnd.engine;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import org.slf4j.Logger;

public final class SpellIntegrationManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Not reset anywhere, so registration is attempted at most once per class load.
     */
    private static boolean initialized;

    private SpellIntegrationManager() {
    }

    /**
     * A provider whose event class cannot be loaded is skipped without logging, because that means
     * the mod is not installed.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        synchronized (SpellIntegrationManager.class) {
            if (initialized) {
                return;
            }
            // This is set before registering, so a registration that fails is not retried on a
            // later init call.
            initialized = true;
            registerForgeEvent(
                    "goety",
                    "com.Polarice3.Goety.common.events.spell.CastMagicEvent"
            );
            registerForgeEvent(
                    "irons",
                    "io.redspace.ironsspellbooks.api.events.SpellOnCastEvent"
            );
            registerForgeEvent(
                    "eidolon",
                    "elucent.eidolon.api.spells.SpellCastEvent$Post"
            );
            registerForgeEvent(
                    "jerotes",
                    "com.jerotes.jerotes.forge.JerotesUseSpellEvent"
            );
            registerEbwEvent();
        }
    }

    /**
     * Also reached from the Goety branch of handleForge. The id comes from the first non-blank of
     * five getter/field pairs; if all are blank, it is built from the class name. For example,
     * IceSpikeSpell loses only its trailing "Spell", giving IceSpike, which becomes
     * "goety:ice_spike".
     */
    public static void fireGoetySpell(ServerPlayer player, Object spell) {
        if (player == null || spell == null) {
            return;
        }
        try {
            String spellId = firstNonBlank(
                    resourceText(read(spell, "getRegistryName", "registryName")),
                    resourceText(read(spell, "getLocation", "location")),
                    resourceText(read(spell, "getId", "id")),
                    resourceText(read(spell, "getRegistryKey", "registryKey")),
                    resourceText(read(spell, "getResourceLocation", "resourceLocation"))
            );
            if (spellId.isBlank()) {
                spellId = "goety:" + snakeCase(spell.getClass().getSimpleName().replaceFirst("Spell$", ""));
            }
            // The school may end up blank and is passed on as is.
            String school = firstNonBlank(
                    enumText(read(spell, "getSpellType", "spellType")),
                    enumText(read(spell, "getSchool", "school")),
                    enumText(read(spell, "getType", "type"))
            );
            NativeTriggerBridge.fireSpell(player, "goety", spellId, school);
        } catch (Throwable e) {
            LOGGER.debug("ZQ DND Goety Spell Provider handling failed", e);
        }
    }

    private static void registerForgeEvent(String provider, String eventClassName) {
        Class<?> eventClass;
        try {
            // Passing false for initialize loads the class without running its static
            // initializers.
            eventClass = Class.forName(eventClassName, false, SpellIntegrationManager.class.getClassLoader());
        } catch (Throwable ignored) {
            return;
        }
        try {
            // Registered reflectively because the event type is only known at runtime
            Method addListener = IEventBus.class.getMethod(
                    "addListener",
                    EventPriority.class,
                    boolean.class,
                    Class.class,
                    Consumer.class
            );
            // The event class is passed as the type filter, so the bus delivers only that event
            // type. LOWEST priority with receiveCancelled false means this listener runs after
            // other listeners and is not called for cancelled events.
            Consumer<Object> listener = event -> handleForge(provider, event);
            addListener.invoke(MinecraftForge.EVENT_BUS, EventPriority.LOWEST, false, eventClass, listener);
            LOGGER.info("ZQ DND Spell Provider registered: {} -> {}", provider, eventClassName);
        } catch (Throwable e) {
            LOGGER.warn("ZQ DND Spell Provider registration failed: {} -> {}", provider, eventClassName, e);
        }
    }

    private static void registerEbwEvent() {
        Class<?> eventClass;
        Class<?> busClass;
        Class<?> listenerClass;
        try {
            // All three classes must load; if any one is missing, the wizardry provider is skipped
            // entirely.
            eventClass = Class.forName("com.binaris.wizardry.api.content.event.SpellCastEvent$Post", false, SpellIntegrationManager.class.getClassLoader());
            busClass = Class.forName("com.binaris.wizardry.core.event.WizardryEventBus", false, SpellIntegrationManager.class.getClassLoader());
            listenerClass = Class.forName("com.binaris.wizardry.core.event.EventListener", false, SpellIntegrationManager.class.getClassLoader());
        } catch (Throwable ignored) {
            return;
        }
        try {
            Object bus = busClass.getMethod("getInstance").invoke(null);
            // Proxy implementation of the wizardry listener interface
            Object listener = Proxy.newProxyInstance(
                    SpellIntegrationManager.class.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        // The proxy receives every call made on the listener interface. Only
                        // onEvent with at least one argument is forwarded, and every call returns
                        // null.
                        if ("onEvent".equals(method.getName()) && args != null && args.length > 0) {
                            handleForge("ebw", args[0]);
                        }
                        return null;
                    }
            );
            // Looked up with the exact listener interface type, so the bus's register signature
            // must take (Class, EventListener).
            Method register = busClass.getMethod("register", Class.class, listenerClass);
            register.invoke(bus, eventClass, listener);
            LOGGER.info("ZQ DND Spell Provider registered: ebw -> {}", eventClass.getName());
        } catch (Throwable e) {
            LOGGER.warn("ZQ DND Spell Provider registration failed: ebw -> {}", eventClass.getName(), e);
        }
    }

    private static void handleForge(String provider, Object event) {
        if (event == null) {
            return;
        }
        try {
            ServerPlayer player;
            String spellId;
            String school;
            // The goety branch hands off to fireGoetySpell and returns. Every other known provider
            // fills in player, id and school, then falls through to the shared player check. An
            // unknown tag returns without firing.
            switch (provider) {
                case "goety" -> {
                    player = extractPlayer(event, "getEntity", "entity");
                    Object spell = read(event, "getSpell", "spell");
                    if (player == null || spell == null) {
                        return;
                    }
                    fireGoetySpell(player, spell);
                    return;
                }
                case "irons" -> {
                    player = extractPlayer(event, "getEntity", "player");
                    spellId = text(read(event, "getSpellId", "spellId"));
                    school = enumText(read(event, "getSchoolType", "schoolType"));
                }
                case "eidolon" -> {
                    player = extractPlayer(event, "getPlayer", "player");
                    Object spell = read(event, "getSpell", "spell");
                    // When the spell is null, read is never called, and resourceText(null) gives
                    // an empty id.
                    spellId = resourceText(spell == null ? null : read(spell, "getRegistryName", "registryName"));
                    school = enumText(spell == null ? null : read(spell, "getType", "type"));
                }
                case "jerotes" -> {
                    player = extractPlayer(event, "getCaster", "caster");
                    // This event is read only for its caster, so the bridge receives a blank id
                    // and a blank school.
                    spellId = "";
                    school = "";
                }
                case "ebw" -> {
                    player = extractPlayer(event, "getCaster", "caster");
                    Object spell = read(event, "getSpell", "spell");
                    spellId = resourceText(spell == null ? null : read(spell, "getLocation", "location"));
                    school = enumText(spell == null ? null : read(spell, "getElement", "element"));
                    // An ebw spell with no element falls back to its type for the school.
                    if (school.isBlank()) {
                        school = enumText(spell == null ? null : read(spell, "getType", "type"));
                    }
                }
                default -> {
                    return;
                }
            }
            // The player is null when the accessor is missing or returns something other than a
            // ServerPlayer, for example a non-player caster; such casts are ignored.
            if (player == null) {
                return;
            }
            NativeTriggerBridge.fireSpell(player, provider, spellId, school);
        } catch (Throwable e) {
            LOGGER.debug("ZQ DND Spell Provider event handling failed: {}", provider, e);
        }
    }

    private static ServerPlayer extractPlayer(Object source, String getterName, String fieldName) {
        Object value = read(source, getterName, fieldName);
        // Any value that is not a ServerPlayer, including null, yields null.
        return value instanceof ServerPlayer player ? player : null;
    }

    // Tries the public getter first, then falls back to a field anywhere in the class hierarchy
    private static Object read(Object source, String getterName, String fieldName) {
        if (source == null) {
            return null;
        }
        // getMethod finds only public methods, including inherited ones. If the getter is missing
        // or throws, control falls through to the field lookup.
        try {
            Method method = source.getClass().getMethod(getterName);
            return method.invoke(source);
        } catch (Throwable ignored) {
        }
        try {
            Field field = findField(source.getClass(), fieldName);
            if (field == null) {
                return null;
            }
            return field.get(source);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks from the given class up to Object and stops at the first match, so a subclass field
     * shadows a superclass field of the same name. setAccessible lets private fields be read.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * A ResourceLocation becomes its namespace:path text. Any other object is probed for a nested
     * location value and converted recursively. The check that nested differs from value stops the
     * recursion when an object returns itself. If neither works, the trimmed toString is used.
     */
    private static String resourceText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ResourceLocation location) {
            return location.toString();
        }
        Object nested = read(value, "location", "location");
        if (nested != null && nested != value) {
            String text = resourceText(nested);
            if (!text.isBlank()) {
                return text;
            }
        }
        return text(value);
    }

    private static String enumText(Object value) {
        if (value == null) {
            return "";
        }
        // The enum's name() is used rather than toString, so the constant name is returned even if
        // toString is overridden.
        if (value instanceof Enum<?> enumValue) {
            return enumValue.name();
        }
        return text(value);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * Returns the first non-blank value, trimmed, or an empty string when every value is null or
     * blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * For example, IceSpike2Bolt becomes Ice_Spike2_Bolt after the first step, then
     * ice_spike2_bolt. Runs of other characters become single underscores, and underscores at
     * either edge are trimmed. A blank result becomes unknown_spell.
     */
    private static String snakeCase(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isBlank()) {
            return "unknown_spell";
        }
        text = text.replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        text = text.replaceAll("[^A-Za-z0-9_]+", "_");
        text = text.replaceAll("_+", "_");
        text = text.replaceAll("^_+|_+$", "");
        return text.isBlank() ? "unknown_spell" : text.toLowerCase(Locale.ROOT);
    }
}
