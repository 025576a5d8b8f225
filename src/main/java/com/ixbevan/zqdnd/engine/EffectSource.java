/*
 * Describes where a rule query result came from; null fields become empty strings.
 */
package com.ixbevan.zqdnd.engine;

/** 规则查询的来源说明，空字段统一为空字符串。 */
public record EffectSource(String type, String id, String detail) {
    public EffectSource {
        type = type == null ? "" : type;
        id = id == null ? "" : id;
        detail = detail == null ? "" : detail;
    }
}
