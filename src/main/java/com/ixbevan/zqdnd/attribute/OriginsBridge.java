/*
 * Reads a player's Origins data through reflection alone and reduces it to a Snapshot holding
 * completeness, the number of non-empty origins and the sum of their impact values. inspect tries
 * the component key lookup first, then the static Origin getter, and if anything throws it retries
 * with the static getter alone. inspectWithFallback stores every complete snapshot in the player's
 * persistent data and returns that stored copy whenever the live one is incomplete. The file also
 * recognises origin selection screens by class name or by an implemented interface.
 */
package com.ixbevan.zqdnd.attribute;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Compatibility boundary for Origins. Origins runtime classes stay out of every static signature
 * so Origins remains optional for this module.
 */
public final class OriginsBridge {
  private static final String MOD_COMPONENTS = "io.github.apace100.origins.registry.ModComponents";
  private static final String COMPONENT_KEY = "ORIGIN";
  /**
   * These three persistent-data keys hold the last complete snapshot; the cache is read only when
   * the flag is set and both ints are present.
   */
  private static final String CACHE_VALID_KEY = "zq_dnd:origin_snapshot_valid";
  private static final String CACHE_COUNT_KEY = "zq_dnd:origin_snapshot_count";
  private static final String CACHE_IMPACT_KEY = "zq_dnd:origin_snapshot_impact";
  private static final String ORIGIN_CLASS = "io.github.apace100.origins.origin.Origin";
  /**
   * Resolved once at class initialisation and null when the classes are absent, in which case
   * inspect searches per call or skips that path.
   */
  private static final Method KEY_GET = findKeyGet();
  private static final Method ORIGIN_GET = findOriginGet();

  private OriginsBridge() {}

  /**
   * Passing false loads the class without initialising it; any Throwable, such as a missing class,
   * yields false.
   */
  public static boolean isAvailable() {
    try {
      return Class.forName(MOD_COMPONENTS, false, OriginsBridge.class.getClassLoader()) != null;
    } catch (Throwable ignored) {
      return false;
    }
  }

  public static Snapshot inspect(ServerPlayer player) {
    return inspect((Object) player);
  }

  /**
   * Returns the current snapshot when complete, otherwise the cached one if readable, otherwise
   * the incomplete current one.
   */
  public static Snapshot inspectWithFallback(ServerPlayer player) {
    if (player == null) return Snapshot.unavailable();
    Snapshot current = inspect(player);
    if (current.complete()) {
      saveLastKnownGood(player, current);
      return current;
    }
    Snapshot previous = loadLastKnownGood(player);
    return previous == null ? current : previous;
  }

  private static void saveLastKnownGood(ServerPlayer player, Snapshot snapshot) {
    if (player == null || snapshot == null || !snapshot.complete()) return;
    CompoundTag data = player.getPersistentData();
    // Clamps the count to 0..64 and the impact to -4096..4096, for example an impact of 5000 is
    // saved as 4096, matching what loadLastKnownGood accepts.
    data.m_128405_(CACHE_COUNT_KEY, Math.max(0, Math.min(64, snapshot.originCount())));
    data.m_128405_(CACHE_IMPACT_KEY, Math.max(-4096, Math.min(4096, snapshot.totalImpact())));
    data.m_128379_(CACHE_VALID_KEY, true);
  }

  private static Snapshot loadLastKnownGood(ServerPlayer player) {
    if (player == null) return null;
    CompoundTag data = player.getPersistentData();
    // Returns null unless the flag is true and both keys are stored as int tags, so the caller
    // keeps the live snapshot.
    if (!data.m_128471_(CACHE_VALID_KEY)
        || !data.m_128425_(CACHE_COUNT_KEY, Tag.TAG_INT)
        || !data.m_128425_(CACHE_IMPACT_KEY, Tag.TAG_INT)) return null;
    int originCount = data.m_128451_(CACHE_COUNT_KEY);
    int totalImpact = data.m_128451_(CACHE_IMPACT_KEY);
    // Reject cached values outside the range written by saveLastKnownGood.
    if (originCount < 0 || originCount > 64 || totalImpact < -4096 || totalImpact > 4096) return null;
    // Marked complete because only complete snapshots are ever saved.
    return new Snapshot(true, originCount, totalImpact);
  }
  public static Snapshot inspect(Object player) {
    if (player == null) return Snapshot.unavailable();
    try {
      boolean complete = false;
      boolean completeMethodAvailable = false;
      Object originsObject = null;
      Class<?> componentsClass =
          Class.forName(MOD_COMPONENTS, false, OriginsBridge.class.getClassLoader());
      Object key = componentsClass.getField(COMPONENT_KEY).get(null);
      // Prefers the cached ComponentKey get and otherwise searches the key's own class for a
      // one-argument get.
      Method get = KEY_GET != null ? KEY_GET : findMethod(key.getClass(), "get", 1);
      if (get != null) {
        Object component = get.invoke(key, player);
        if (component != null) {
          Method hasAll = findMethod(component.getClass(), "hasAllOrigins", 0);
          if (hasAll != null) {
            completeMethodAvailable = true;
            // Completeness needs hasAllOrigins to return Boolean TRUE; when that method is absent,
            // completeness rests on data presence alone.
            complete = Boolean.TRUE.equals(hasAll.invoke(component));
          }
          Method getOrigins = findMethod(component.getClass(), "getOrigins", 0);
          if (getOrigins != null) originsObject = getOrigins.invoke(component);
        }
      }

      if (originsObject == null && ORIGIN_GET != null) {
        originsObject = ORIGIN_GET.invoke(null, player);
      }

      int[] counts = countOrigins(originsObject);
      boolean hasUsableData = hasReadableOriginData(originsObject);
      // Example: data present with no hasAllOrigins gives complete; data present with
      // hasAllOrigins false gives incomplete; empty data is always incomplete.
      boolean verifiedComplete = hasUsableData && (!completeMethodAvailable || complete);
      return new Snapshot(verifiedComplete, counts[0], counts[1]);
    } catch (Throwable ignored) {
      // Fall back to the static Origin getter if the component lookup fails.
      try {
        // Here completeness depends only on whether readable origin data came back.
        Object originsObject = ORIGIN_GET == null ? null : ORIGIN_GET.invoke(null, player);
        int[] counts = countOrigins(originsObject);
        return new Snapshot(hasReadableOriginData(originsObject), counts[0], counts[1]);
      } catch (Throwable ignoredAgain) {
        return Snapshot.unavailable();
      }
    }
  }

  /**
   * Accepts a Map (its values), an Iterable or an array after unwrapping; any other type yields
   * {0, 0}. Entries that readOriginImpact rejects are not counted. Example: impacts 1 and 2 plus
   * an origins:empty entry give {2, 3}.
   */
  private static int[] countOrigins(Object originsObject) {
    int count = 0;
    int totalImpact = 0;
    Object raw = unwrap(originsObject);

      if (raw instanceof Map<?, ?> map) {
        for (Object origin : map.values()) {
          int[] impact = readOriginImpact(origin);
          if (impact == null) continue;
          count++;
          totalImpact += impact[0];
        }
      } else if (raw instanceof Iterable<?> iterable) {
        for (Object origin : iterable) {
          int[] impact = readOriginImpact(origin);
          if (impact == null) continue;
          count++;
          totalImpact += impact[0];
        }
      } else if (raw != null && raw.getClass().isArray()) {
        int length = Array.getLength(raw);
        for (int index = 0; index < length; index++) {
          int[] impact = readOriginImpact(Array.get(raw, index));
          if (impact == null) continue;
          count++;
          totalImpact += impact[0];
        }
      }
    return new int[] {count, totalImpact};
  }

  /**
   * Tests only that the container is non-empty, so a snapshot can be complete with a count of 0
   * when every entry is empty.
   */
  private static boolean hasReadableOriginData(Object originsObject) {
    Object raw = unwrap(originsObject);
    if (raw instanceof Map<?, ?> map) return !map.isEmpty();
    if (raw instanceof Iterable<?> iterable) return iterable.iterator().hasNext();
    return raw != null && raw.getClass().isArray() && Array.getLength(raw) > 0;
  }

  /**
   * Returns a one-element array so that null can mean "skip this entry". Failure to read the
   * identifier is ignored and the impact is still read, while a non-Number value or any exception
   * gives null.
   */
  private static int[] readOriginImpact(Object rawOrigin) {
    Object origin = unwrap(rawOrigin);
    if (origin == null) return null;

    Method getIdentifier = findMethod(origin.getClass(), "getIdentifier", 0);
    if (getIdentifier != null) {
      try {
        Object identifier = getIdentifier.invoke(origin);
        if (identifier != null && "origins:empty".equals(identifier.toString())) return null;
      } catch (Throwable ignored) {
      }
    }

    Method getImpact = findMethod(origin.getClass(), "getImpact", 0);
    if (getImpact == null) return null;
    try {
      Object impact = unwrap(getImpact.invoke(origin));
      if (impact == null) return null;
      Method getImpactValue = findMethod(impact.getClass(), "getImpactValue", 0);
      if (getImpactValue == null) return null;
      Object value = getImpactValue.invoke(impact);
      if (!(value instanceof Number number)) return null;
      return new int[] {number.intValue()};
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Unwraps nested Optionals, and an empty one at any depth becomes null.
   */
  private static Object unwrap(Object value) {
    Object current = value;
    while (current instanceof Optional<?> optional) {
      if (optional.isEmpty()) return null;
      current = optional.get();
    }
    return current;
  }

  private static Method findKeyGet() {
    try {
      Class<?> componentKeyClass =
          Class.forName("dev.onyxstudios.cca.api.v3.component.ComponentKey", false, OriginsBridge.class.getClassLoader());
      return findMethod(componentKeyClass, "get", 1);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Returns the first public static one-argument get on the Origin class, or null if the class or
   * method is absent.
   */
  private static Method findOriginGet() {
    try {
      Class<?> originClass =
          Class.forName(ORIGIN_CLASS, false, OriginsBridge.class.getClassLoader());
      for (Method method : originClass.getMethods()) {
        if (Modifier.isStatic(method.getModifiers())
            && method.getName().equals("get")
            && method.getParameterCount() == 1) {
          try {
            method.setAccessible(true);
          } catch (Throwable ignored) {
            // Public API fallback remains usable when setAccessible is not available.
          }
          return method;
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Searches declared methods of any visibility from the type up through its superclasses, then
   * public methods, then interfaces recursively. The first match on name and parameter count wins;
   * parameter types are not compared, so same-arity overloads resolve to whichever reflection
   * lists first.
   */
  private static Method findMethod(Class<?> type, String name, int parameterCount) {
    if (type == null) return null;
    // Walk the full class hierarchy for declared methods first.
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Method method : current.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
          try {
            method.setAccessible(true);
          } catch (Throwable ignored) {
            // Public subclass fallback remains usable when setAccessible is not available.
          }
          return method;
        }
      }
    }
      // After every declared method has been checked, public inherited/interface methods may still be
      // discoverable via getMethods(); use them as the public API fallback.
      for (Method method : type.getMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == parameterCount) return method;
      }
    for (Class<?> iface : type.getInterfaces()) {
      Method found = findMethod(iface, name, parameterCount);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Walks the superclass chain and matches the exact Origins screen names, the same simple names
   * in any package, or the AltOriginScreen interface.
   */
  public static boolean isOriginSelectionScreen(Object screen) {
    if (screen == null) return false;
    for (Class<?> current = screen.getClass(); current != null; current = current.getSuperclass()) {
      String name = current.getName();
      String simple = current.getSimpleName();
      if (name.equals("io.github.apace100.origins.screen.ChooseOriginScreen")
          || name.equals("io.github.apace100.origins.screen.WaitForNextLayerScreen")
          || "ChooseOriginScreen".equals(simple)
          || "WaitForNextLayerScreen".equals(simple)
          || hasAltOriginGuiInterface(current)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isAltOriginGuiScreen(Object screen) {
    if (screen == null) return false;
    for (Class<?> current = screen.getClass(); current != null; current = current.getSuperclass()) {
      if (hasAltOriginGuiInterface(current)) return true;
    }
    return false;
  }

  /**
   * Checks only interfaces declared on the given type and their super-interfaces, which is why
   * both screen checks walk the superclasses themselves.
   */
  private static boolean hasAltOriginGuiInterface(Class<?> type) {
    if (type == null) return false;
    for (Class<?> iface : type.getInterfaces()) {
      if ("me.ultrusmods.altorigingui.client.AltOriginScreen".equals(iface.getName())) return true;
      if (hasAltOriginGuiInterface(iface)) return true;
    }
    return false;
  }

  public record Snapshot(boolean complete, int originCount, int totalImpact) {
    public static Snapshot unavailable() {
      return new Snapshot(false, 0, 0);
    }

    /**
     * Example: 2 origins with total impact 4 give 6 - 4 = 2, while 1 origin with impact 5 gives
     * -2, which is clamped to 0.
     */
    public int raceExtraPoints() {
      return Math.max(0, originCount * 3 - totalImpact);
    }
  }
}
