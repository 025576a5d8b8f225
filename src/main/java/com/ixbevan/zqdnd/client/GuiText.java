/*
 * Resolves GUI strings through I18n and falls back to the caller's text whenever a lookup returns
 * its own key unchanged. catalogText turns text containing Han characters into a catalog key by
 * hashing it. group maps the editor's fixed group labels to translation keys.
 */
package com.ixbevan.zqdnd.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;

public final class GuiText {
   private GuiText() {
   }

   public static String t(String key, Object... args) {
      return I18n.m_118938_(key, args);
   }

   public static String moduleLabel(String id, String fallback) {
      String key = "screen.zq_dnd.module." + id + ".name";
      String value = I18n.m_118938_(key);
      return key.equals(value) ? fallback : value;
   }

   public static String moduleDescription(String id, String fallback) {
      String key = "screen.zq_dnd.module." + id + ".description";
      String value = I18n.m_118938_(key);
      // An untranslated description goes through catalogText, so fallback text in Han script can
      // still pick up a catalog translation.
      return key.equals(value) ? catalogText(fallback) : value;
   }

   // Looks up a translation for Chinese source text, keyed by a hash of the text.
   public static String catalogText(String source) {
      // Null, empty or Han-free text is returned as it is, with no lookup.
      if (source != null && !source.isEmpty() && containsHan(source)) {
         String key = "screen.zq_dnd.catalog." + sha256Prefix(source);
         String value = I18n.m_118938_(key);
         return key.equals(value) ? source : value;
      } else {
         return source;
      }
   }

   private static boolean containsHan(String source) {
      for(int i = 0; i < source.length(); ++i) {
         if (Character.UnicodeScript.of(source.charAt(i)) == Character.UnicodeScript.HAN) {
            return true;
         }
      }

      return false;
   }

   /**
    * Hex-encodes the first 8 bytes of the SHA-256 digest of the UTF-8 bytes, giving a 16-character
    * lowercase key part; masking with 255 keeps negative bytes to two digits, e.g. -1 becomes
    * "ff".
    */
   private static String sha256Prefix(String source) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
         StringBuilder out = new StringBuilder(16);

         for(int i = 0; i < 8; ++i) {
            out.append(String.format(Locale.ROOT, "%02x", digest[i] & 255));
         }

         return out.toString();
      } catch (NoSuchAlgorithmException e) {
         // This path builds the key from String.hashCode, at most 8 hex digits, so it cannot match
         // keys made from the digest.
         return Integer.toHexString(source.hashCode());
      }
   }

   public static String variableLabel(String id, String fallback) {
      String key = "screen.zq_dnd.variable." + id + ".name";
      String value = I18n.m_118938_(key);
      return key.equals(value) ? fallback : value;
   }

   public static String group(String group) {
      // Any label not listed is returned unchanged; a null group throws NullPointerException from
      // the string switch.
      return switch (group) {
         case "触发" -> t("screen.zq_dnd.editor.group.trigger");
         case "条件" -> t("screen.zq_dnd.editor.group.condition");
         case "特殊" -> t("screen.zq_dnd.editor.group.special");
         case "属性规则" -> t("screen.zq_dnd.editor.group.attribute_rule");
         case "效果" -> t("screen.zq_dnd.editor.group.effect");
         case "变量" -> t("screen.zq_dnd.editor.group.variable");
         case "资源" -> t("screen.zq_dnd.editor.group.resource");
         case "目标" -> t("screen.zq_dnd.editor.group.target");
         default -> group;
      };
   }
}
