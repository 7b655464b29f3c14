// Plain stand-in for the remote cloud service, written for this project; it is not the real
// service. This is its tiny JSON reader and writer (objects, arrays, strings, numbers, booleans, null).
package standin.cloud;

import java.util.*;

final class Json {
    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    /** Parses one JSON value; objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value(0);
        if (json.peek('\0') || json.at != text.length()) throw json.error("trailing characters");
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        if (value == null || value instanceof Boolean || value instanceof Number) out.append(value);
        else if (value instanceof Map<?, ?> map) {
            map.forEach((key, item) -> out.append(out.length() > 0 ? "," : "{").append(write(String.valueOf(key))).append(':').append(write(item)));
            out.append(out.length() > 0 ? "}" : "{}");
        } else if (value instanceof List<?> list) {
            list.forEach(item -> out.append(out.length() > 0 ? "," : "[").append(write(item)));
            out.append(out.length() > 0 ? "]" : "[]");
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
        return out.toString();
    }

    private Object value(int depth) {
        // Nesting deeper than 32 levels is refused, though standard JSON sets no depth limit.
        if (depth > 32) throw error("nested too deeply");
        if (peek('{')) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (peek('}')) return map;
            do {
                String key = string();
                expect(':');
                // A repeated key is an error here, where standard JSON only advises that names be
                // unique.
                if (map.put(key, value(depth + 1)) != null) throw error("duplicate key " + key);
            } while (peek(','));
            expect('}');
            return map;
        }
        if (peek('[')) {
            List<Object> list = new ArrayList<>();
            if (peek(']')) return list;
            do list.add(value(depth + 1)); while (peek(','));
            expect(']');
            return list;
        }
        if (at < text.length() && text.charAt(at) == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, at)) {
                at += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        try {
            if (number.matches("-?\\d{1,18}")) return Long.valueOf(number); // not ?: which would widen to double
            return Double.valueOf(number);
        } catch (NumberFormatException exception) {
            throw error("bad value");
        }
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw error("control character in string");
            if (c != '\\') out.append(c);
            else if (at < text.length() && "\"\\/bfnrt".indexOf(text.charAt(at)) >= 0) {
                char e = text.charAt(at++);
                out.append(switch (e) { case 'b' -> '\b'; case 'f' -> '\f'; case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; default -> e; });
            } else if (text.startsWith("u", at) && at + 5 <= text.length()) {
                try { out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); }
                catch (NumberFormatException exception) { throw error("bad escape"); }
                at += 5;
            } else throw error("bad escape");
        }
        throw error("unterminated string");
    }

    /** Skips white space, then consumes c if it comes next. */
    private boolean peek(char c) {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        if (at < text.length() && text.charAt(at) == c) { at++; return true; }
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) throw error("expected '" + c + "'");
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("JSON: " + message + " at " + at);
    }
}
