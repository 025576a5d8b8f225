package com.ixbevan.zqdnd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class KubeJsGenerator {
    private KubeJsGenerator() {
    }

    public static String generateServer(Rule rule) {
        List<String> errors = RuleValidator.validate(rule);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join("；", errors));
        }
        String suffix = identifierSuffix(rule.id == null ? "rule" : rule.id);
        String ext = "ZQ_DND_EXT_" + suffix;
        String zqVar = "zqVar_" + suffix;
        String zqTimeVar = "zqTimeVar_" + suffix;
        String zqExpression = "zqExpression_" + suffix;
        String modules = "ZQ_DND_MODULES_" + suffix;
        StringBuilder s = new StringBuilder();
        s.append("// ZQ DND generated KubeJS 6 extension plan.\n");
        s.append("(function() {\n");
        s.append("// Java RuleEngine remains authoritative for rule execution.\n");
        s.append("// KubeJS compatibility: generated helper names are unique per rule tag.\n");
        s.append("const ")
                .append(ext)
                .append(" = Java.loadClass(\"com.ixbevan.zqdnd.engine.ZqDndExt\")\n");
        s.append("const ")
                .append(zqVar)
                .append(" = (ctx, name) => ctx.variable(name)\n");
        s.append("const ")
                .append(zqTimeVar)
                .append(" = (ctx, name) => ctx.variable(name)\n");
        s.append("const ")
                .append(zqExpression)
                .append(" = (text, ctx) => ctx.evaluate(text)\n\n");
        s.append("const ").append(modules).append(" = [\n");
        for (int index = 0; index < rule.moduleOrder.size(); index++) {
            String id = canonical(rule.moduleOrder.get(index));
            s.append("    { index: ")
                    .append(index)
                    .append(", id: \"")
                    .append(js(id))
                    .append("\", label: \"")
                    .append(js(label(id)))
                    .append("\", params: ctx => [");
            List<ParameterRegistry.ParamDef> schema = ParameterRegistry.schema(id);
            List<String> values = rule.paramsAt(index);
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < schema.size(); i++) {
                String raw = values != null && i < values.size() ? values.get(i) : "";
                if (raw == null || raw.isBlank()) {
                    raw = schema.get(i).defaultValue();
                }
                parts.add(ParameterRegistry.toKubeExpression(schema.get(i).kind(), raw, suffix));
            }
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) {
                    s.append(", ");
                }
                s.append(parts.get(i));
            }
            s.append("] },\n");
        }
        s.append("]\n");
        s.append(ext)
                .append(".registerRulePlan(\"")
                .append(js(rule.id))
                .append("\", ")
                .append(modules)
                .append(")\n");
        s.append("})();\n");
        return s.toString();
    }

    public static String generateClient(Rule rule) {
        return "";
    }

    public static String generateExtension(Rule rule) {
        return generateServer(rule);
    }

    private static String identifierSuffix(String id) {
        byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xFF));
        }
        return out.length() == 0 ? "0" : out.toString();
    }

    private static String canonical(String id) {
        if (id == null) {
            return "";
        }
        if ("requirement".equals(id) || "attribute_requirement".equals(id)) {
            return "condition.attribute";
        }
        if ("attribute_add".equals(id)) {
            return "effect.attribute_add";
        }
        if ("interval".equals(id)) {
            return "modifier.interval";
        }
        if ("qiqiao".equals(id)) {
            return "trigger.unequip";
        }
        if ("efficacy".equals(id)) {
            return "modifier.efficacy";
        }
        if ("swift".equals(id)) {
            return "modifier.swift";
        }
        return id;
    }

    private static String label(String id) {
        ModuleRegistry.ModuleDef def = ModuleRegistry.get(id);
        return def == null ? id : def.label();
    }

    private static String js(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\u000B' -> out.append("\\u000B");
                case '\u2028' -> out.append("\\u2028");
                case '\u2029' -> out.append("\\u2029");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.toString();
    }
}
