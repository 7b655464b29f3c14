package de.galriren.adventure.content;

import de.galriren.adventure.json.SafeJson;
import de.galriren.adventure.model.ContentPack;

import java.util.List;
import java.util.Objects;

/**
 * Reads content packs written as JSON; the parsed document goes through the same schema and
 * validation as a YAML pack.
 */
public final class ContentJsonCodec {
    /** Generous enough for any pack the validator accepts (200 steps of 20 objectives). */
    private static final SafeJson.Limits PACK_LIMITS = new SafeJson.Limits(8 * 1024 * 1024, 32, 500_000, 64 * 1024);

    private final ContentYamlLoader loader;

    public ContentJsonCodec(ContentYamlLoader loader) {
        this.loader = Objects.requireNonNull(loader, "loader");
    }

    public ContentPack importString(String sourceName, String json) throws ContentValidationException {
        Objects.requireNonNull(sourceName, "sourceName");
        Objects.requireNonNull(json, "json");
        try {
            // Schema and validation errors come from the loader unchanged. Only JSON syntax and
            // limit errors are converted below.
            return loader.loadMap(sourceName, SafeJson.parseObject(json, PACK_LIMITS));
        } catch (SafeJson.JsonException exception) {
            // The issue path is the source name, because the failure concerns the whole document
            // rather than one field.
            throw new ContentValidationException(List.of(
                    new ContentValidationIssue(sourceName, "invalid JSON: " + exception.getMessage())));
        }
    }
}
