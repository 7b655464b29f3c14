/*
 * Parses JSON text into unmodifiable maps and lists, and writes such values back in a canonical
 * form. parseObject hands the text to parse, which runs a recursive-descent Parser over one shared
 * cursor and entry counter. Parser.value dispatches on the next character to object, array,
 * string, number or literal, and the Limits are checked as parsing goes. writeCanonical walks a
 * value tree recursively through write, sorting object keys and normalizing decimals, so equal
 * trees yield equal text. Parsing and writing share no state; each call builds its own Parser or
 * StringBuilder.
 */
package de.galriren.adventure.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Strict JSON (RFC 8259) into plain Java values: objects become insertion-ordered maps, arrays
 * lists, numbers {@link Long} (whole numbers in range) or {@link BigDecimal}, and the rest
 * String, Boolean or null. Duplicate keys, trailing data and anything past the limits are
 * rejected.
 */
public final class SafeJson {
    private SafeJson() {}

    /**
     * @param maxLength most characters of the whole document
     * @param maxDepth deepest nesting of objects and arrays
     * @param maxEntries most object members and array elements in the whole document
     * @param maxStringLength most characters of one string or key
     */
    public record Limits(int maxLength, int maxDepth, int maxEntries, int maxStringLength) {
        public Limits {
            // maxLength below 2 is refused because the smallest object has two characters;
            // maxDepth must be at least 1 to admit the root, which is parsed at depth 1.
            if (maxLength < 2 || maxDepth < 1 || maxEntries < 0 || maxStringLength < 0) {
                throw new IllegalArgumentException("invalid JSON limits");
            }
        }
    }

    /**
     * Checked exception whose message, when built by Parser.error, ends with the character offset.
     */
    public static final class JsonException extends Exception {
        public JsonException(String message) {
            super(message);
        }
    }

    /** Parses a document whose root must be an object. */
    public static Map<String, Object> parseObject(String source, Limits limits) throws JsonException {
        // Any other root, such as an array or a bare string, is parsed in full first and only then
        // refused.
        if (parse(source, limits) instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> object = (Map<String, Object>) map;
            return object;
        }
        throw new JsonException("JSON root must be an object");
    }

    private static Object parse(String source, Limits limits) throws JsonException {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(limits, "limits");
        // The length check runs before any parsing, so an oversized document is never scanned.
        if (source.length() > limits.maxLength()) {
            throw new JsonException("JSON document exceeds " + limits.maxLength() + " characters");
        }
        Parser parser = new Parser(source, limits);
        parser.skipWhitespace();
        // The root is at depth 1, and each nested object or array adds one.
        Object value = parser.value(1);
        parser.skipWhitespace();
        // After the value and any trailing whitespace the text must be used up, so two
        // concatenated objects fail here.
        if (parser.position != source.length()) {
            throw parser.error("trailing data");
        }
        return value;
    }

    /**
     * Compact JSON with object keys sorted, so equal values always give the same text. Accepts
     * maps with string keys, lists, strings, booleans, null and finite numbers.
     */
    public static String writeCanonical(Map<String, ?> object) {
        StringBuilder output = new StringBuilder();
        write(output, Objects.requireNonNull(object, "object"));
        return output.toString();
    }

    private static void write(StringBuilder output, Object value) {
        // Cases are tested in order, and the whole-number types come first, so only other Number
        // types, such as Double, Float and BigDecimal, reach writeDecimal.
        switch (value) {
            // Without this case the pattern switch would throw on null, so null values in maps and
            // lists are written as JSON null.
            case null -> output.append("null");
            case String string -> writeString(output, string);
            case Boolean bool -> output.append(bool);
            case Long number -> output.append(number);
            case Integer number -> output.append(number);
            case Short number -> output.append(number);
            case Byte number -> output.append(number);
            case BigInteger number -> output.append(number);
            case Number number -> writeDecimal(output, number);
            case Map<?, ?> map -> {
                // TreeMap orders keys by String.compareTo, that is by UTF-16 code units, so
                // {"b":1,"a":2} is written as {"a":2,"b":1}.
                Map<String, Object> sorted = new TreeMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Non-string keys are refused rather than converted with toString.
                    if (!(entry.getKey() instanceof String key)) {
                        throw new IllegalArgumentException("JSON object keys must be strings");
                    }
                    sorted.put(key, entry.getValue());
                }
                output.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                    if (!first) output.append(',');
                    first = false;
                    writeString(output, entry.getKey());
                    output.append(':');
                    write(output, entry.getValue());
                }
                output.append('}');
            }
            case List<?> list -> {
                output.append('[');
                for (int index = 0; index < list.size(); index++) {
                    if (index > 0) output.append(',');
                    write(output, list.get(index));
                }
                output.append(']');
            }
            // Any other object, such as a Character or a record, is refused.
            default -> throw new IllegalArgumentException("not a JSON value: " + value.getClass().getName());
        }
    }

    private static void writeDecimal(StringBuilder output, Number number) {
        // Only Double and Float can hold NaN or an infinity, and neither has a JSON form.
        if (number instanceof Double || number instanceof Float) {
            double value = number.doubleValue();
            if (!Double.isFinite(value)) throw new IllegalArgumentException("JSON numbers must be finite");
        }
        // Going through toString keeps the digits a double prints, so 0.1 stays 0.1 rather than
        // its long binary expansion; stripTrailingZeros turns 1.50 into 1.5.
        BigDecimal decimal = new BigDecimal(number.toString()).stripTrailingZeros();
        // Whole values are written without exponent or fraction, so 2.0 and 2 give the same text.
        if (decimal.scale() <= 0) {
            // Example: the double 1e20 prints as 1.0E20, strips to scale -20 and is written as
            // 100000000000000000000.
            output.append(decimal.toBigIntegerExact());
        } else {
            // Fractions use BigDecimal.toString, which switches to exponent notation for very
            // small values such as 1E-7.
            output.append(decimal.toString());
        }
    }

    /**
     * Only the quote, the backslash and characters below 0x20 are escaped; everything from 0x20
     * up, non-ASCII included, is copied as is.
     */
    private static void writeString(StringBuilder output, String value) {
        output.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> output.append("\\\"");
                case '\\' -> output.append("\\\\");
                case '\n' -> output.append("\\n");
                case '\r' -> output.append("\\r");
                case '\t' -> output.append("\\t");
                case '\b' -> output.append("\\b");
                case '\f' -> output.append("\\f");
                default -> {
                    if (character < 0x20) {
                        // Control characters without a short escape become a backslash-u escape
                        // with four lowercase hex digits, such as 001f for 0x1f.
                        output.append(String.format("\\u%04x", (int) character));
                    } else {
                        output.append(character);
                    }
                }
            }
        }
        output.append('"');
    }

    /**
     * Holds the cursor and the running entry count for one document; every helper reads and
     * advances the same position, and error reports it.
     */
    private static final class Parser {
        private final String source;
        private final Limits limits;
        private int position;
        /**
         * Counts object members and array elements across the whole document, not per container.
         */
        private int entries;

        private Parser(String source, Limits limits) {
            this.source = source;
            this.limits = limits;
        }

        /**
         * Only object and array call enter, so the depth limit applies to containers: with
         * maxDepth 1, {"a":1} passes but {"a":{}} fails.
         */
        private Object value(int depth) throws JsonException {
            if (position >= source.length()) throw error("unexpected end of document");
            char character = source.charAt(position);
            return switch (character) {
                case '{' -> object(depth);
                case '[' -> array(depth);
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> {
                    // A number may start only with a minus or a digit; a leading plus or dot falls
                    // through to the error.
                    if (character == '-' || (character >= '0' && character <= '9')) yield number();
                    throw error("unexpected character");
                }
            };
        }

        private Map<String, Object> object(int depth) throws JsonException {
            // Depth is checked before the brace is consumed, so the error offset points at the
            // brace.
            enter(depth);
            position++;
            Map<String, Object> result = new LinkedHashMap<>();
            skipWhitespace();
            if (peek('}')) {
                position++;
                return Collections.unmodifiableMap(result);
            }
            while (true) {
                skipWhitespace();
                // This also catches a trailing comma, because the closing brace that follows it is
                // not a key.
                if (!peek('"')) throw error("expected a string key");
                String key = string();
                skipWhitespace();
                expect(':');
                skipWhitespace();
                // Counted once per member, before its value: with maxEntries 2,
                // {"a":1,"b":2,"c":3} fails at c.
                count();
                // A repeated key is an error instead of letting the later value win; the offset
                // then points at the value.
                if (result.containsKey(key)) throw error("duplicate key '" + key + "'");
                result.put(key, value(depth + 1));
                skipWhitespace();
                if (peek(',')) {
                    position++;
                } else {
                    expect('}');
                    return Collections.unmodifiableMap(result);
                }
            }
        }

        private List<Object> array(int depth) throws JsonException {
            enter(depth);
            position++;
            List<Object> result = new ArrayList<>();
            skipWhitespace();
            if (peek(']')) {
                position++;
                return Collections.unmodifiableList(result);
            }
            while (true) {
                skipWhitespace();
                // Elements count toward the same total as object members.
                count();
                result.add(value(depth + 1));
                skipWhitespace();
                // After a comma the loop always expects another value, so a trailing comma fails
                // in value at the closing bracket.
                if (peek(',')) {
                    position++;
                } else {
                    expect(']');
                    return Collections.unmodifiableList(result);
                }
            }
        }

        /**
         * Entered on the opening quote, and leaves the cursor just past the closing one.
         */
        private String string() throws JsonException {
            position++;
            StringBuilder result = new StringBuilder();
            while (true) {
                if (position >= source.length()) throw error("unterminated string");
                char character = source.charAt(position++);
                if (character == '"') break;
                // JSON requires raw characters below 0x20 to be escaped, so a literal newline
                // inside a string is refused.
                if (character < 0x20) throw error("control character in string");
                if (character == '\\') {
                    if (position >= source.length()) throw error("unterminated escape");
                    char escape = source.charAt(position++);
                    switch (escape) {
                        case '"', '\\', '/' -> result.append(escape);
                        case 'b' -> result.append('\b');
                        case 'f' -> result.append('\f');
                        case 'n' -> result.append('\n');
                        case 'r' -> result.append('\r');
                        case 't' -> result.append('\t');
                        case 'u' -> {
                            if (position + 4 > source.length()) throw error("short unicode escape");
                            try {
                                // Each backslash-u escape yields one UTF-16 unit, so a surrogate
                                // pair arrives as two escapes and is appended one unit at a time.
                                result.append((char) Integer.parseInt(source.substring(position, position + 4), 16));
                            } catch (NumberFormatException exception) {
                                throw error("invalid unicode escape");
                            }
                            position += 4;
                        }
                        default -> throw error("invalid escape");
                    }
                } else {
                    result.append(character);
                }
                // Checked after each decoded character, so the limit counts characters after
                // unescaping: a six-character escape counts as one.
                if (result.length() > limits.maxStringLength()) throw error("string too long");
            }
            return result.toString();
        }

        private Object number() throws JsonException {
            int start = position;
            if (peek('-')) position++;
            // A leading 0 is taken alone, so in "01" the 1 is left over and fails in the caller.
            if (peek('0')) {
                position++;
            } else if (!digits()) {
                throw error("invalid number");
            }
            boolean integral = true;
            if (peek('.')) {
                position++;
                integral = false;
                if (!digits()) throw error("invalid fraction");
            }
            if (peek('e') || peek('E')) {
                position++;
                integral = false;
                if (peek('+') || peek('-')) position++;
                if (!digits()) throw error("invalid exponent");
            }
            String text = source.substring(start, position);
            // The string limit also bounds the text handed to BigDecimal.
            if (text.length() > limits.maxStringLength()) throw error("number too long");
            BigDecimal decimal = new BigDecimal(text);
            if (integral) {
                try {
                    // Example: "42" gives Long 42, "9223372036854775808" is one past
                    // Long.MAX_VALUE and stays a BigDecimal, and "1.0" or "1e2" are BigDecimal
                    // because they have a fraction or exponent.
                    return decimal.longValueExact();
                } catch (ArithmeticException outOfRange) {
                    return decimal;
                }
            }
            return decimal;
        }

        /**
         * Consumes a run of ASCII digits and reports whether there was at least one.
         */
        private boolean digits() {
            int start = position;
            while (position < source.length() && source.charAt(position) >= '0' && source.charAt(position) <= '9') {
                position++;
            }
            return position > start;
        }

        private Object literal(String word, Object value) throws JsonException {
            // The whole word must be present, so "tru" fails; letters right after it are left for
            // the caller, so "truex" fails there.
            if (!source.startsWith(word, position)) throw error("invalid literal");
            position += word.length();
            return value;
        }

        private void enter(int depth) throws JsonException {
            // Example: with maxDepth 2, [[1]] passes and [[[1]]] fails at the third bracket.
            if (depth > limits.maxDepth()) throw error("nesting deeper than " + limits.maxDepth());
        }

        private void count() throws JsonException {
            // The pre-increment counts the entry being added before comparing against the limit.
            if (++entries > limits.maxEntries()) throw error("more than " + limits.maxEntries() + " entries");
        }

        private boolean peek(char expected) {
            return position < source.length() && source.charAt(position) == expected;
        }

        private void expect(char expected) throws JsonException {
            if (!peek(expected)) throw error("expected '" + expected + "'");
            position++;
        }

        private void skipWhitespace() {
            while (position < source.length()) {
                char character = source.charAt(position);
                // Only the four JSON whitespace characters are skipped; other Unicode spaces are
                // unexpected input.
                if (character != ' ' && character != '\t' && character != '\n' && character != '\r') return;
                position++;
            }
        }

        private JsonException error(String message) {
            // The offset is the cursor position in the text at the moment the error is built.
            return new JsonException(message + " at offset " + position);
        }
    }
}
