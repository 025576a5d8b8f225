/*
 * Builds a cached, sorted list of Curios slot ids paired with translated labels, and filters that
 * list by text. all() fills the shared cache on first use from CuriosApi.getSlots(true). search()
 * reads through all(), and invalidate() clears the cache so that the next all() call rebuilds it.
 */
package com.ixbevan.zqdnd.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import top.theillusivec4.curios.api.CuriosApi;

public final class CuriosSlotCatalog {
   /**
    * Null until built; threads racing in all() may each build a list, and the last write wins.
    */
   private static volatile List<SlotInfo> CACHE;

   private CuriosSlotCatalog() {
   }

   public static List<SlotInfo> all() {
      List<SlotInfo> cached = CACHE;
      if (cached != null) {
         return cached;
      } else {
         Map<String, SlotInfo> result = new LinkedHashMap<>();

         // A failure leaves the result empty, and that empty list stays cached until invalidate()
         // is called.
         try {
            Map<String, ?> slots = CuriosApi.getSlots(true);
            for (String id : slots.keySet()) {
               add(result, id);
            }
         } catch (Throwable e) {
            // Curios may be unavailable; fall back to an empty catalog.
         }

         List<SlotInfo> list = new ArrayList<>(result.values());
         // Sorts by label ignoring case, then by id, so slots with equal labels still come out in
         // the same order each time.
         list.sort((a, b) -> {
            int display = String.CASE_INSENSITIVE_ORDER.compare(a.displayName(), b.displayName());
            return display != 0 ? display : String.CASE_INSENSITIVE_ORDER.compare(a.id(), b.id());
         });
         CACHE = List.copyOf(list);
         return CACHE;
      }
   }

   public static void invalidate() {
      CACHE = null;
   }

   /**
    * Null or blank text matches every slot; because the limit is tested only after adding, a limit
    * of zero still returns the first match.
    */
   public static List<SlotInfo> search(String text, int limit) {
      String query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
      List<SlotInfo> result = new ArrayList<>();

      for (SlotInfo info : all()) {
         String id = info.id().toLowerCase(Locale.ROOT);
         String label = info.displayName().toLowerCase(Locale.ROOT);
         if (query.isEmpty() || id.contains(query) || label.contains(query)) {
            result.add(info);
            if (result.size() >= limit) {
               break;
            }
         }
      }

      return result;
   }

   public static String displayName(String id) {
      if (id != null && !id.isBlank()) {
         String key = "curios.identifier." + id;
         String value = Component.m_237115_(key).getString();
         // A lookup that returns the key itself counts as untranslated, so the raw id is shown
         // instead.
         return value.equals(key) ? id : value;
      } else {
         return "";
      }
   }

   private static void add(Map<String, SlotInfo> result, String id) {
      if (id != null && !id.isBlank()) {
         result.putIfAbsent(id, new SlotInfo(id, displayName(id)));
      }
   }

   public static record SlotInfo(String id, String displayName) {
   }
}
