/*
 * Gives one module a read-only view of its parameter strings inside a rule, paired with the
 * module's parameter schema from ParameterRegistry so values can be read by position or by key.
 * The private constructor picks the source list: explicit override values first, then the given
 * module index, then the first occurrence of the module ID, and finally rule.moduleParams. Every
 * typed reader starts from raw, which turns an out-of-range index or unknown key into an empty
 * string, so a blank value returns the caller's fallback. Values that are not plain decimals go to
 * RuleContext.evaluate, and parse failures fall back to the default.
 */
package com.ixbevan.zqdnd.engine;

import com.mojang.logging.LogUtils;
import com.ixbevan.zqdnd.ParameterRegistry;
import com.ixbevan.zqdnd.Rule;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * 本模块参数视图：自动回退默认值、解析数值表达式、时间单位与百分比。
 */
public final class ModuleParams {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Accepts an optional sign with digits and an optional fraction, or a bare fraction, such as
     * "-3", "2." or ".5"; exponents like "1e3" and untrimmed text like " 5" do not match and are
     * sent to expression evaluation.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");

    private final Rule rule;
    private final String moduleId;
    private final List<ParameterRegistry.ParamDef> schema;
    private final List<String> values;
    private final RuleContext context;

    /** 使用规则中该模块首次出现处的参数。 */
    public ModuleParams(Rule rule, String moduleId, RuleContext context) {
        // An index of -1 means use the module's first occurrence in the rule.
        this(rule, moduleId, context, -1, null);
    }

    /** 使用给定的参数值代替规则中的参数。 */
    public ModuleParams(Rule rule, String moduleId, RuleContext context, List<String> overrideValues) {
        this(rule, moduleId, context, -1, overrideValues);
    }

    /**
     * 使用规则中指定位置模块的参数。
     *
     * @param moduleIndex 模块在规则中的位置
     */
    public ModuleParams(Rule rule, String moduleId, RuleContext context, int moduleIndex) {
        this(rule, moduleId, context, moduleIndex, null);
    }

    private ModuleParams(Rule rule, String moduleId, RuleContext context, int moduleIndex, List<String> overrideValues) {
        this.rule = rule;
        this.moduleId = moduleId;
        // raw(String) uses a key's position in this list as the index into the values, so schema
        // order must match positional parameter order.
        this.schema = ParameterRegistry.schema(moduleId);
        List<String> raw;
        // Overrides win even when the list is empty.
        if (overrideValues != null) {
            raw = overrideValues;
        } else if (moduleIndex >= 0) {
            // This branch reads from the rule without a null check, so a non-negative index needs
            // a non-null rule.
            raw = rule.paramsAt(moduleIndex);
        } else {
            // A null rule gives -1, which leads to null raw values and an empty list.
            int firstIndex = rule == null ? -1 : rule.firstModuleIndex(moduleId);
            raw = firstIndex >= 0 ? rule.paramsAt(firstIndex) : rule == null ? null : rule.moduleParams.get(moduleId);
        }
        // Null becomes an empty list so raw(int) never has to handle a missing list.
        this.values = raw == null ? List.of() : raw;
        this.context = context;
    }

    /** 返回模块 ID。 */
    public String moduleId() {
        return moduleId;
    }

    /** 返回规则执行上下文。 */
    public RuleContext context() {
        return context;
    }

    /** 返回该模块的参数定义。 */
    public List<ParameterRegistry.ParamDef> schema() {
        return schema;
    }

    /** 按位置读取原始参数，越界时返回空串。 */
    public String raw(int index) {
        // Negative and too-large indexes both give an empty string rather than throwing.
        if (index < 0 || index >= values.size()) return "";
        return values.get(index);
    }

    /** 按参数键读取原始参数，未定义时返回空串。 */
    public String raw(String key) {
        // The first schema entry with an equal key decides the position; for example, a key at
        // schema index 2 reads values.get(2).
        for (int i = 0; i < schema.size(); i++) {
            if (schema.get(i).key().equals(key)) return raw(i);
        }
        return "";
    }

    /** 读取去掉首尾空白的文本，空白时返回默认值。 */
    public String text(int index, String fallback) {
        String value = raw(index);
        // Trimming happens only for non-blank values; the fallback is returned untouched.
        return value.isBlank() ? fallback : value.trim();
    }

    /** 读取去掉首尾空白的文本，空白时返回默认值。 */
    public String text(String key, String fallback) {
        String value = raw(key);
        return value.isBlank() ? fallback : value.trim();
    }

    /** 读取数值或表达式结果。 */
    public double number(int index, double fallback) {
        return parseNumber(raw(index), fallback);
    }

    /** 读取数值或表达式结果。 */
    public double number(String key, double fallback) {
        return parseNumber(raw(key), fallback);
    }

    /** 纯数字直接解析，否则交给上下文按表达式求值；失败时返回默认值。 */
    private double parseNumber(String value, double fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            // A plain numeral such as "12.5" is parsed directly; anything else, such as an
            // expression, is evaluated by the context, and any exception it throws is caught
            // below.
            if (NUMBER.matcher(value).matches()) return Double.parseDouble(value);
            return context.evaluate(value); // 以实际上下文解析函数与环境变量。
        } catch (Exception e) {
            // Logs the module ID, the literal word "number" and the rejected text.
            LOGGER.debug("参数解析失败 {}.{}={}", moduleId, "number", value, e);
            return fallback;
        }
    }

    /** 读取数值并四舍五入为整数。 */
    public int integer(int index, int fallback) {
        // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(number(index, fallback));
    }

    /** 读取数值并四舍五入为整数。 */
    public int integer(String key, int fallback) {
        return (int) Math.round(number(key, fallback));
    }

    /** 读取比例值。 */
    public double percent(int index, double fallback) {
        return parsePercent(raw(index), fallback);
    }

    /** 读取比例值。 */
    public double percent(String key, double fallback) {
        return parsePercent(raw(key), fallback);
    }

    /** 带 % 的值除以 100；否则大于 1 的数视为百分数，其余视为比例。 */
    private double parsePercent(String value, double fallback) {
        if (value == null || value.isBlank()) return fallback;
        String s = value.trim();
        try {
            // "50%" gives 0.5 and "150%" gives 1.5; the text before % must be a plain number,
            // since an expression there throws and returns the fallback.
            if (s.endsWith("%")) return Double.parseDouble(s.substring(0, s.length() - 1).trim()) / 100D;
            // NaN is passed as the fallback so a failed parse can be told apart from a real value.
            double parsed = parseNumber(s, Double.NaN);
            if (Double.isNaN(parsed)) return fallback;
            // "50" gives 0.5 while "0.3" stays 0.3; exactly 1 is not divided, so it means the
            // whole ratio, not one percent.
            return parsed > 1D ? parsed / 100D : parsed;
        } catch (Exception e) {
            return fallback;
        }
    }

    /** 读取时长并换算为 tick。 */
    public int timeTicks(int index, int fallback) {
        return parseTimeTicks(raw(index), fallback);
    }

    /** 读取时长并换算为 tick。 */
    public int timeTicks(String key, int fallback) {
        return parseTimeTicks(raw(key), fallback);
    }

    /** 支持 ms、s、m、t 后缀；无后缀时按 tick 数处理，结果不小于 0。 */
    private int parseTimeTicks(String value, int fallback) {
        if (value == null || value.isBlank()) return fallback;
        // Lower-casing lets "5S" and "5s" read the same.
        String s = value.trim().toLowerCase(Locale.ROOT);
        try {
            // "ms" must be checked before "s", since "500ms" also ends in "s"; 500ms / 50 gives 10
            // ticks.
            if (s.endsWith("ms")) {
                return Math.max(0, (int) Math.round(Double.parseDouble(s.substring(0, s.length() - 2)) / 50D));
            }
            if (s.endsWith("s")) {
                // At 20 ticks per second, "1.5s" gives 30 ticks.
                return Math.max(0, (int) Math.round(Double.parseDouble(s.substring(0, s.length() - 1)) * 20D));
            }
            if (s.endsWith("m")) {
                // "2m" gives 2 × 20 × 60 = 2400 ticks.
                return Math.max(0, (int) Math.round(Double.parseDouble(s.substring(0, s.length() - 1)) * 20D * 60D));
            }
            if (s.endsWith("t")) {
                // Tick counts must be whole numbers; "2.5t" throws NumberFormatException and is
                // handled below.
                return Math.max(0, Integer.parseInt(s.substring(0, s.length() - 1)));
            }
            // Unsuffixed text is parsed or evaluated and clamped at zero, so "-5" gives 0, and a
            // negative fallback returned from parseNumber is also clamped to 0.
            return (int) Math.max(0L, Math.round(parseNumber(s, fallback)));
        } catch (NumberFormatException e) {
            // Text that only ends in a unit letter, such as the variable height, is evaluated
            // as it is; a malformed number such as "2.5t" keeps the fallback.
            return NUMBER.matcher(s.replaceFirst("(ms|[smt])$", "")).matches() ? fallback
                    : (int) Math.max(0L, Math.round(parseNumber(s, fallback)));
        } catch (Exception e) {
            return fallback;
        }
    }

    /** 与 {@link #number(int, double)} 相同。 */
    public double expression(int index, double fallback) {
        // Lets callers state that a parameter may hold an expression; the parsing is the same as
        // number.
        return number(index, fallback);
    }

    /** 与 {@link #number(String, double)} 相同。 */
    public double expression(String key, double fallback) {
        return number(key, fallback);
    }

    /** 判断参数是否已填写。 */
    public boolean has(String key) {
        // A blank value counts as unset, and so does a key missing from the schema.
        return !raw(key).isBlank();
    }
}
