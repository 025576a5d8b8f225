/*
 * Adds attribute modifiers to a player from the configured mappings, where each mapping turns the
 * source attribute's distance from 10, times a multiplier, into a modifier on a target attribute.
 * Two per-player maps hold the state. One keeps the applied modifier ids so they can be removed
 * later, and the other keeps a signature so a refresh does nothing when neither the config nor the
 * six ability readings have changed. forceRefresh and clear drop the signature, so the next
 * refresh always rebuilds.
 */
package com.ixbevan.zqdnd.attribute;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.ixbevan.zqdnd.attribute.DndAbilityConfig.Mapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class DndAbilityMappingManager {
  /**
   * Records the target attribute id and modifier UUID of every modifier added, so clearModifiers
   * removes exactly those and nothing else.
   */
  private static final Map<UUID, List<AppliedModifier>> APPLIED = new HashMap<>();
  /**
   * Holds the signature of the last completed refresh; an entry exists only after the loop in
   * refresh has finished.
   */
  private static final Map<UUID, String> SIGNATURES = new HashMap<>();
  private DndAbilityMappingManager() {}

  public static void refresh(ServerPlayer player) {
    if (player == null) return;
    UUID playerId = player.m_20148_();
    if (!DndAbilityConfig.enabled()) {
      clear(player);
      return;
    }

    List<Mapping> mappings = DndAbilityConfig.mappings();
    String signature = signature(player, mappings);
    // A matching signature means the current modifiers already reflect these inputs, so they are
    // not removed and re-added.
    if (signature.equals(SIGNATURES.get(playerId))) return;

    // Old modifiers go first, so an edited or removed mapping cannot leave a stale modifier
    // behind.
    clearModifiers(player);
    List<AppliedModifier> applied = new ArrayList<>();

    for (int index = 0; index < mappings.size(); index++) {
      Mapping mapping = mappings.get(index);
      AttributeInstance source = get(player, mapping.sourceId());
      AttributeInstance target = get(player, mapping.targetId());
      // Mappings that name an unknown attribute, or one the player lacks, are skipped without
      // error.
      if (source == null || target == null) continue;

      // Example: a source reading of 14 with multiplier 0.5 gives points 4 and amount 2.0, while a
      // reading of 8 gives -1.0; a reading of exactly 10 gives 0 and is skipped below.
      double points = source.m_22115_() - 10.0D;
      double amount = points * mapping.multiplier();
      if (!Double.isFinite(amount) || Math.abs(amount) <= 0.000000001D) continue;

      // Any other operation string, including typos, falls back to ADDITION.
      AttributeModifier.Operation operation = switch (mapping.operation()) {
        case "multiply_base" -> AttributeModifier.Operation.MULTIPLY_BASE;
        case "multiply_total" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
        default -> AttributeModifier.Operation.ADDITION;
      };

      // A name-based UUID is deterministic, so the same mapping at the same index always gets the
      // same id; the index keeps two identical mappings apart.
      UUID modifierId = UUID.nameUUIDFromBytes((
        "zq_dnd:dnd:" + mapping.sourceId() + "->" + mapping.targetId() + ":" + mapping.operation() + ":" + index
      ).getBytes(StandardCharsets.UTF_8));

      target.m_22118_(new AttributeModifier(
        modifierId,
        "ZQ DND D&D " + mapping.sourceId(),
        amount,
        operation
      ));
      applied.add(new AppliedModifier(mapping.targetId(), modifierId));
    }

    // An empty mapping list still stores an empty list and the signature, so later calls return
    // early.
    APPLIED.put(playerId, applied);
    SIGNATURES.put(playerId, signature);
  }

  public static void forceRefresh(ServerPlayer player) {
    if (player == null) return;
    clearModifiers(player);
    SIGNATURES.remove(player.m_20148_());
    refresh(player);
  }

  public static void refreshAll() {
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (server == null) return;
    for (ServerPlayer player : server.m_6846_().m_11314_()) {
      forceRefresh(player);
    }
  }

  public static void clear(ServerPlayer player) {
    if (player == null) return;
    clearModifiers(player);
    SIGNATURES.remove(player.m_20148_());
  }

  /**
   * Removing the APPLIED entry first makes a repeated call a no-op; targets that no longer resolve
   * are skipped.
   */
  private static void clearModifiers(ServerPlayer player) {
    UUID playerId = player.m_20148_();
    List<AppliedModifier> modifiers = APPLIED.remove(playerId);
    if (modifiers == null) return;

    for (AppliedModifier applied : modifiers) {
      AttributeInstance instance = get(player, applied.attributeId());
      if (instance != null) instance.m_22120_(applied.id());
    }
  }

  /**
   * A null id is parsed as an empty string, and null is returned when parsing yields null or the
   * registry has no such attribute.
   */
  private static AttributeInstance get(ServerPlayer player, String id) {
    ResourceLocation location = ResourceLocation.m_135820_(id == null ? "" : id);
    if (location == null || !BuiltInRegistries.f_256951_.m_7804_(location)) return null;
    return player.m_21051_(BuiltInRegistries.f_256951_.m_7745_(location));
  }

  /**
   * Combines the mappings' hashCode with the readings of six fixed attributes, writing "missing"
   * for absent ones; only changes among these six or in the mapping list trigger reapplication.
   */
  private static String signature(ServerPlayer player, List<Mapping> mappings) {
    StringBuilder builder = new StringBuilder();
    builder.append(mappings.hashCode());
    for (String id : List.of(
        "zqdnd:li_liang",
        "zqdnd:ti_zhi",
        "zqdnd:zhi_li",
        "zqdnd:min_jie",
        "zqdnd:mei_li",
        "zqdnd:gan_zhi")) {
      AttributeInstance instance = get(player, id);
      builder.append('|').append(id).append('=')
          .append(instance == null ? "missing" : instance.m_22115_());
    }
    return builder.toString();
  }

  private record AppliedModifier(String attributeId, UUID id) {}
}
