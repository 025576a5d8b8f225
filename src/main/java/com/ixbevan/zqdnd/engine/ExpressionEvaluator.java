/*
 * Parses text expressions into trees of Constant, Variable, Unary, Binary and Call nodes, caches
 * each tree by its trimmed text, and evaluates it against a variable lookup. evaluate fetches or
 * builds the tree while holding the cache lock, then calls value on the root. Any RuntimeException
 * thrown during parsing or evaluation is logged at debug level and yields 0. Booleans are encoded
 * as 1.0 and 0.0, and any value whose magnitude exceeds 1e-9 counts as true.
 */
package com.ixbevan.zqdnd.engine;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

/** 轻量安全表达式求值器。仅支持数学表达式与属性变量，不反射或执行代码。 */
public final class ExpressionEvaluator {
    /**
     * Upper bound on cached trees; once a put pushes the size past 2048, removeEldestEntry drops
     * the least recently used entry.
     */
    private static final int MAX_CACHE_SIZE = 2048;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The map is access-ordered (third constructor argument true), so each get moves its entry to
     * the end and eviction removes the entry read longest ago. Because get also reorders the map,
     * both reads and writes happen inside synchronized (CACHE).
     */
    private static final Map<String, Node> CACHE = new LinkedHashMap<>(128, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Node> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    };

    private ExpressionEvaluator() {
    }

    /**
     * Returns 0 for null or blank text. Otherwise the trimmed text is the cache key, so "a+1" and
     * " a+1 " share one tree, while "a + 1" is parsed and cached separately.
     */
    public static double evaluate(String expression, Function<String, Double> variables) {
        if (expression == null || expression.isBlank()) {
            return 0.0D;
        }

        try {
            String normalised = expression.trim();
            Node node;
            // A parse that throws exits before CACHE.put, so bad text is never cached and is
            // parsed again on every call.
            synchronized (CACHE) {
                node = CACHE.get(normalised);
                if (node == null) {
                    node = parse(normalised);
                    CACHE.put(normalised, node);
                }
            }
            return node.value(variables);
        } catch (RuntimeException exception) {
            LOGGER.debug("表达式求值失败：{}", expression, exception);
            return 0.0D;
        }
    }

    /**
     * A null map makes every variable 0, and getOrDefault makes any absent name 0.
     */
    public static double evaluate(String expression, Map<String, Double> variables) {
        return evaluate(expression, key -> variables == null ? 0.0D : variables.getOrDefault(key, 0.0D));
    }

    /**
     * True when the result's magnitude exceeds 1e-9, so 0.0000000005 and a failed evaluation both
     * read as false.
     */
    public static boolean evaluateBoolean(String expression, Function<String, Double> variables) {
        return Math.abs(evaluate(expression, variables)) > 0.000000001D;
    }

    public static boolean evaluateBoolean(String expression, Map<String, Double> variables) {
        return evaluateBoolean(expression, key -> variables == null ? 0.0D : variables.getOrDefault(key, 0.0D));
    }

    private static Node parse(String text) {
        return new Parser(text).parse();
    }

    private interface Node { double value(Function<String, Double> variables); }

    private record Constant(double value) implements Node {
        public double value(Function<String, Double> variables) { return this.value; }
    }

    private record Variable(String name) implements Node {
        public double value(Function<String, Double> variables) { return variables.apply(this.name); }
    }

    /**
     * Unary '+' falls through to the last return and yields the child unchanged. '!' maps a
     * near-zero child to 1 and anything else to 0, e.g. !0 = 1 and !3 = 0.
     */
    private record Unary(char operator, Node child) implements Node {
        public double value(Function<String, Double> variables) {
            double value = this.child.value(variables);
            if (this.operator == '-') {
                return -value;
            }

            if (this.operator == '!') {
                return Math.abs(value) < 0.000000001D ? 1.0D : 0.0D;
            }

            return value;
        }
    }

    private record Binary(String operator, Node left, Node right) implements Node {
        public double value(Function<String, Double> variables) {
            double leftValue = this.left.value(variables);
            // && and || test the left side first and evaluate the right side only when needed. So
            // in "0 && foo(1)" the unknown function is never called, and the result is 0 rather
            // than an exception.
            if ("&&".equals(this.operator)) {
                return Math.abs(leftValue) > 0.000000001D
                        && Math.abs(this.right.value(variables)) > 0.000000001D
                        ? 1.0D
                        : 0.0D;
            }

            if ("||".equals(this.operator)) {
                return Math.abs(leftValue) > 0.000000001D
                        || Math.abs(this.right.value(variables)) > 0.000000001D
                        ? 1.0D
                        : 0.0D;
            }

            double rightValue = this.right.value(variables);

            return switch (this.operator) {
                case "+" -> leftValue + rightValue;
                case "-" -> leftValue - rightValue;
                case "*" -> leftValue * rightValue;
                // Divisors under 1e-12 in magnitude give 0 instead of Infinity or NaN, e.g. 5 / 0
                // = 0.
                case "/" -> Math.abs(rightValue) < 0.000000000001D ? 0.0D : leftValue / rightValue;
                // Same zero guard as division. Otherwise Java's remainder keeps the sign of the
                // left side, so -7 % 3 = -1.
                case "%" -> Math.abs(rightValue) < 0.000000000001D ? 0.0D : leftValue % rightValue;
                case ">" -> leftValue > rightValue ? 1.0D : 0.0D;
                case ">=" -> leftValue >= rightValue ? 1.0D : 0.0D;
                case "<" -> leftValue < rightValue ? 1.0D : 0.0D;
                case "<=" -> leftValue <= rightValue ? 1.0D : 0.0D;
                // Equality uses a 1e-9 tolerance, so 0.1 + 0.2 == 0.3 evaluates to 1.
                case "==" -> Math.abs(leftValue - rightValue) < 0.000000001D ? 1.0D : 0.0D;
                case "!=" -> Math.abs(leftValue - rightValue) >= 0.000000001D ? 1.0D : 0.0D;
                default -> 0.0D;
            };
        }
    }

    /**
     * All arguments are evaluated eagerly, left to right, before the function is chosen. The name
     * match is case-insensitive, so MAX(1, 2) works.
     */
    private record Call(String name, List<Node> arguments) implements Node {
        public double value(Function<String, Double> variables) {
            double[] values = new double[this.arguments.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = this.arguments.get(i).value(variables);
            }

            return switch (this.name.toLowerCase(Locale.ROOT)) {
                case "min" -> min(values);
                case "max" -> max(values);
                case "abs" -> values.length == 0 ? 0.0D : Math.abs(values[0]);
                case "floor" -> values.length == 0 ? 0.0D : Math.floor(values[0]);
                case "ceil" -> values.length == 0 ? 0.0D : Math.ceil(values[0]);
                // Math.round returns a long, which is widened back to double. Halves round up, so
                // round(2.5) = 3 and round(-2.5) = -2.
                case "round" -> values.length == 0 ? 0.0D : Math.round(values[0]);
                // Arguments are value, lower, upper: clamp(15, 0, 10) = max(0, min(10, 15)) = 10.
                // Fewer than three arguments give 0, and extra ones are ignored.
                case "clamp" -> values.length < 3 ? 0.0D : Math.max(values[1], Math.min(values[2], values[0]));
                // evaluate catches this exception, so an unknown function name makes the whole
                // expression 0.
                default -> throw new IllegalArgumentException("Unknown expression function: " + this.name);
            };
        }

        /**
         * min and max with no arguments return 0; otherwise they fold over every argument, e.g.
         * max(2, 7, 4) = 7.
         */
        private static double min(double[] values) {
            if (values.length == 0) {
                return 0.0D;
            }

            double result = values[0];
            for (int i = 1; i < values.length; i++) {
                result = Math.min(result, values[i]);
            }

            return result;
        }

        private static double max(double[] values) {
            if (values.length == 0) {
                return 0.0D;
            }

            double result = values[0];
            for (int i = 1; i < values.length; i++) {
                result = Math.max(result, values[i]);
            }

            return result;
        }
    }

    /**
     * Recursive-descent parser with one method per precedence level, from lowest to highest: or,
     * and, equality, comparison, additive, multiplicative, unary, then primary. Each binary loop
     * builds left-associative nodes, so "8 - 3 - 2" is (8 - 3) - 2 = 3. A Parser holds a cursor
     * and serves one text only.
     */
    private static final class Parser {
        private final String text;
        /**
         * Cursor into text; each successful match advances it past the token and any whitespace
         * before it.
         */
        private int index;

        Parser(String text) {
            this.text = text;
        }

        Node parse() {
            Node node = parseOr();
            skip();
            // Any text left after a full expression, e.g. the "2" in "1 2", fails the parse.
            if (this.index != this.text.length()) {
                throw new IllegalArgumentException();
            }

            return node;
        }

        /**
         * matchLogical accepts a single or doubled character, so "a | b" and "a || b" both parse
         * as or, and likewise "&" and "&&" both parse as and.
         */
        Node parseOr() {
            Node node = parseAnd();
            while (matchLogical('|')) {
                node = new Binary("||", node, parseAnd());
            }

            return node;
        }

        Node parseAnd() {
            Node node = parseEquality();
            while (matchLogical('&')) {
                node = new Binary("&&", node, parseEquality());
            }

            return node;
        }

        Node parseEquality() {
            Node node = parseCompare();
            while (true) {
                if (match("==")) {
                    node = new Binary("==", node, parseCompare());
                } else if (match("!=")) {
                    node = new Binary("!=", node, parseCompare());
                } else {
                    return node;
                }
            }
        }

        /**
         * Two-character operators are tried before their one-character prefixes; trying ">" first
         * would split ">=" into ">" and a stray "=". Comparisons bind tighter than equality, so "1
         * < 2 == 1" is (1 < 2) == 1 = 1.
         */
        Node parseCompare() {
            Node node = parseAdd();
            while (true) {
                if (match(">=")) {
                    node = new Binary(">=", node, parseAdd());
                } else if (match("<=")) {
                    node = new Binary("<=", node, parseAdd());
                } else if (match(">")) {
                    node = new Binary(">", node, parseAdd());
                } else if (match("<")) {
                    node = new Binary("<", node, parseAdd());
                } else {
                    return node;
                }
            }
        }

        /**
         * Example: "1 + 2 * 3 > 6" parses as (1 + (2 * 3)) > 6, which gives 7 > 6 = 1.
         */
        Node parseAdd() {
            Node node = parseMul();
            while (true) {
                if (match("+")) {
                    node = new Binary("+", node, parseMul());
                } else if (match("-")) {
                    node = new Binary("-", node, parseMul());
                } else {
                    return node;
                }
            }
        }

        Node parseMul() {
            Node node = parseUnary();
            while (true) {
                if (match("*")) {
                    node = new Binary("*", node, parseUnary());
                } else if (match("/")) {
                    node = new Binary("/", node, parseUnary());
                } else if (match("%")) {
                    node = new Binary("%", node, parseUnary());
                } else {
                    return node;
                }
            }
        }

        /**
         * Prefix operators recurse, so "--3" is -(-3) = 3 and "!!5" is 1.
         */
        Node parseUnary() {
            skip();
            if (match("+")) {
                return new Unary('+', parseUnary());
            }

            if (match("-")) {
                return new Unary('-', parseUnary());
            }

            if (match("!")) {
                return new Unary('!', parseUnary());
            }

            return parsePrimary();
        }

        Node parsePrimary() {
            skip();
            if (match("(")) {
                Node node = parseOr();
                expect(")");
                return node;
            }

            // A leading digit or dot starts a number literal; anything else must be an identifier.
            if (this.index < this.text.length() && (Character.isDigit(this.text.charAt(this.index)) || this.text.charAt(this.index) == '.')) {
                return new Constant(number());
            }

            // An empty identifier means no valid token stands here, e.g. a stray ")" or operator,
            // and the parse fails.
            String identifier = identifier();
            if (identifier.isBlank()) {
                throw new IllegalArgumentException();
            }

            skip();
            // An identifier followed by "(" is a call with comma-separated arguments, each a full
            // expression, and "f()" gives an empty argument list. Without "(" the identifier is a
            // variable.
            if (match("(")) {
                List<Node> arguments = new ArrayList<>();
                skip();
                if (!peek(")")) {
                    do {
                        arguments.add(parseOr());
                    } while (match(","));
                }

                expect(")");
                return new Call(identifier, arguments);
            }

            return new Variable(identifier);
        }

        /**
         * Consumes digits and dots without checking their arrangement, so "5." gives 5 and ".5"
         * gives 0.5. Double.parseDouble rejects forms such as "1.2.3" or a lone ".", and that
         * exception makes evaluate return 0. No sign or exponent is read here.
         */
        double number() {
            skip();
            int start = this.index;
            while (this.index < this.text.length()
                    && (Character.isDigit(this.text.charAt(this.index)) || this.text.charAt(this.index) == '.')) {
                this.index++;
            }

            return Double.parseDouble(this.text.substring(start, this.index));
        }

        /**
         * Reads letters, digits and underscores. A leading digit is already taken as a number, so
         * names in practice begin with a letter or underscore.
         */
        String identifier() {
            skip();
            int start = this.index;
            while (this.index < this.text.length()
                    && (Character.isLetterOrDigit(this.text.charAt(this.index)) || this.text.charAt(this.index) == '_')) {
                this.index++;
            }

            return this.text.substring(start, this.index);
        }

        /**
         * Plain prefix match after skipping whitespace; the order in which callers try tokens
         * decides between overlapping ones.
         */
        boolean match(String token) {
            skip();
            if (this.text.startsWith(token, this.index)) {
                this.index += token.length();
                return true;
            }

            return false;
        }

        /**
         * After one matching character, a second identical character is also consumed if present.
         */
        boolean matchLogical(char token) {
            skip();
            if (this.index < this.text.length() && this.text.charAt(this.index) == token) {
                this.index++;
                if (this.index < this.text.length() && this.text.charAt(this.index) == token) {
                    this.index++;
                }

                return true;
            }

            return false;
        }

        /**
         * Looks ahead without consuming; it tells an empty argument list apart from a non-empty
         * one.
         */
        boolean peek(String token) {
            skip();
            return this.text.startsWith(token, this.index);
        }

        /**
         * Throws when the token is absent, e.g. the missing ")" in "(1 + 2".
         */
        void expect(String token) {
            if (!match(token)) {
                throw new IllegalArgumentException();
            }
        }

        void skip() {
            while (this.index < this.text.length() && Character.isWhitespace(this.text.charAt(this.index))) {
                this.index++;
            }
        }
    }
}
