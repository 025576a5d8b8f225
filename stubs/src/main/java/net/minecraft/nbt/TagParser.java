// Stand-in for net.minecraft.nbt.TagParser: parses SNBT text ({a:1b,list:[1,2],s:"x"}) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String input;
    private int cursor;

    public TagParser(String input) {
        this.input = input;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException { // parseTag
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readStruct();
        parser.skipWhitespace();
        if (parser.cursor < parser.input.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(new SimpleCommandExceptionType(new LiteralMessage(message)),
                new LiteralMessage(message), input, cursor);
    }

    private void skipWhitespace() {
        while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) cursor++;
    }

    private boolean canRead() {
        return cursor < input.length();
    }

    private char peek() {
        return input.charAt(cursor);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        cursor++;
    }

    private static boolean unquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) throw error("Expected key");
        return readString();
    }

    private String readString() throws CommandSyntaxException {
        char c = peek();
        if (c == '"' || c == '\'') return readQuoted(c);
        int start = cursor;
        while (canRead() && unquotedChar(peek())) cursor++;
        if (start == cursor) throw error("Expected value");
        return input.substring(start, cursor);
    }

    private String readQuoted(char quote) throws CommandSyntaxException {
        cursor++;
        StringBuilder sb = new StringBuilder();
        while (canRead()) {
            char c = input.charAt(cursor++);
            if (c == '\\') {
                if (!canRead()) break;
                char next = input.charAt(cursor++);
                if (next != quote && next != '\\') throw error("Invalid escape sequence '" + next + "' in quoted string");
                sb.append(next);
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) throw error("Expected value");
        char c = peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.m_129297_(readQuoted(c));
        String text = readString();
        return typed(text);
    }

    private Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NS.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
            if ("true".equalsIgnoreCase(s)) return ByteTag.m_128273_(true);
            if ("false".equalsIgnoreCase(s)) return ByteTag.m_128273_(false);
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string, as vanilla
        }
        return StringTag.m_129297_(s);
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        while (canRead() && peek() != '}') {
            int start = cursor;
            String key = readKey();
            if (key.isEmpty()) {
                cursor = start;
                throw error("Expected key");
            }
            expect(':');
            tag.m_128365_(key, readValue());
            if (!skipComma()) {
                break;
            }
        }
        expect('}');
        return tag;
    }

    /** Skips white space and, when one follows, a comma and the white space after it. */
    private boolean skipComma() {
        skipWhitespace();
        if (!canRead() || peek() != ',') {
            return false;
        }
        cursor++;
        skipWhitespace();
        return true;
    }

    private Tag readList() throws CommandSyntaxException {
        if (cursor + 2 < input.length() && input.charAt(cursor + 2) == ';' && input.charAt(cursor + 1) != '"') {
            return readArray();
        }
        expect('[');
        ListTag list = new ListTag();
        skipWhitespace();
        while (canRead() && peek() != ']') {
            Tag value = readValue();
            if (!list.isEmpty() && list.m_7264_() != value.m_7060_()) {
                throw error("Can't insert " + value.m_7060_() + " into list of " + list.m_7264_());
            }
            list.add(value);
            if (!skipComma()) {
                break;
            }
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        char kind = input.charAt(cursor);
        cursor += 2;
        List<Number> values = new ArrayList<>();
        skipWhitespace();
        while (canRead() && peek() != ']') {
            Tag value = readValue();
            if (!(value instanceof NumericTag n)) throw error("Invalid array element");
            values.add(n.m_8103_());
            if (!skipComma()) {
                break;
            }
        }
        expect(']');
        switch (kind) {
            case 'B': {
                byte[] a = new byte[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                return new ByteArrayTag(a);
            }
            case 'I': {
                int[] a = new int[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = values.get(i).intValue();
                return new IntArrayTag(a);
            }
            case 'L': {
                long[] a = new long[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = values.get(i).longValue();
                return new LongArrayTag(a);
            }
            default:
                throw error("Invalid array type '" + kind + "'");
        }
    }
}
