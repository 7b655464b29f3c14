package de.galriren.adventure.json;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/**
 * Challenge documents as they come over the wire: strict UTF-8 and strict JSON in, and the
 * canonical bytes of a sub-object out. The canonical form is {@link SafeJson#writeCanonical}
 * (compact, keys sorted), so a challenge's contentHash does not depend on the formatting it was
 * sent with.
 */
public final class ChallengeWireJson {
    /**
     * Room for a 4 MiB response around a content pack: pack limits (depth 32, 500,000 entries,
     * 64 KiB strings) plus the three levels of envelope above the pack.
     */
    public static final SafeJson.Limits TRANSPORT_LIMITS = new SafeJson.Limits(4 * 1024 * 1024, 35, 500_000, 64 * 1024);

    private ChallengeWireJson() {}

    public static final class JsonException extends Exception {
        public JsonException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The maxLength of the limits counts decoded characters, not bytes. Bad UTF-8 and JSON errors
     * both surface as this class's JsonException, with the cause kept.
     */
    public static ParsedObject parseObject(byte[] source, SafeJson.Limits limits) throws JsonException {
        Objects.requireNonNull(source, "source");
        String text;
        try {
            // newDecoder() meldet fehlerhafte Bytes, statt sie still durch U+FFFD zu ersetzen.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(source)).toString();
        } catch (CharacterCodingException exception) {
            throw new JsonException("invalid UTF-8", exception);
        }
        try {
            return new ParsedObject(SafeJson.parseObject(text, limits));
        } catch (SafeJson.JsonException exception) {
            throw new JsonException(exception.getMessage(), exception);
        }
    }

    public record ParsedObject(Map<String, Object> value) {
        public ParsedObject {
            Objects.requireNonNull(value, "value");
        }

        /** Canonical UTF-8 bytes of the object reached by following the keys from the root. */
        public byte[] canonicalUtf8(String... path) throws JsonException {
            Object current = value;
            for (String key : path) {
                if (!(current instanceof Map<?, ?> map) || !map.containsKey(key)) {
                    throw new JsonException("no object at " + String.join(".", path), null);
                }
                current = map.get(key);
            }
            if (!(current instanceof Map<?, ?> object)) {
                throw new JsonException("no object at " + String.join(".", path), null);
            }
            @SuppressWarnings("unchecked")
            Map<String, ?> typed = (Map<String, ?>) object;
            // Sorted keys and the compact form give the same bytes however the sender formatted or
            // ordered the object.
            return SafeJson.writeCanonical(typed).getBytes(StandardCharsets.UTF_8);
        }
    }
}
