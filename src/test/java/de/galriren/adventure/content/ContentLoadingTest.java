package de.galriren.adventure.content;

import de.galriren.adventure.json.SafeJson;
import de.galriren.adventure.model.ActivityKind;
import de.galriren.adventure.registry.ActivityRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ContentLoadingTest {
    static final String JSON_PACK = """
            {"schema-version": 1, "pack": {"id": "extra", "revision": 1, "default-locale": "en"},
             "activities": [{"id": "extra:jumper", "revision": 1, "kind": "CHALLENGE",
               "text": {"en": {"title": "Jumper", "description": "Jump 10 times."}},
               "steps": [{"id": "jump", "text": {"en": {"title": "Jump", "description": "Jump."}},
                 "objectives": [{"id": "jumps", "type": "STATISTIC_GAIN", "target": "minecraft:jump", "amount": 10}]}],
               "rewards": [{"id": "points", "type": "POINTS", "amount": 5}]}]}
            """;

    /**
     * Also used by EditionVerificationTest. A missing resource gives a null stream, so this fails
     * with a NullPointerException.
     */
    public static byte[] bundledStarter() throws IOException {
        try (InputStream input = ContentLoadingTest.class.getResourceAsStream("/content/starter.yml")) {
            return input.readAllBytes();
        }
    }

    @Test
    void starterPackLoadsBesideJsonPack(@TempDir Path content) throws Exception {
        Files.write(content.resolve("starter.yml"), bundledStarter());
        // The JSON pack sits in a subfolder, so loadDirectory must search nested folders.
        Files.createDirectories(content.resolve("more"));
        Files.writeString(content.resolve("more/extra.json"), JSON_PACK);

        ActivityRegistry registry = ActivityRegistry.loadDirectory(content);

        assertEquals(List.of("extra", "starter"), registry.packs().stream().map(pack -> pack.id()).toList());
        // Eight starter challenges plus the one from the JSON pack give 9.
        assertEquals(9, registry.byKind(ActivityKind.CHALLENGE).size());
        assertEquals(10, registry.find("extra:jumper").orElseThrow().steps().getFirst().objectives().getFirst().amount());
    }

    @Test
    void brokenContentReportsEveryIssueWithItsPath() {
        // Five separate faults. The loader must collect all of them and not stop at the first.
        String yaml = """
                schema-version: 2
                pack: {id: broken, revision: 1, default-locale: de}
                activities:
                  - id: other:thing
                    revision: 1
                    kind: CHALLENGE
                    text: {de: {title: T, description: D}}
                    colour: red
                    steps:
                      - id: s
                        text: {de: {title: T, description: D}}
                        objectives:
                          - {id: o, type: BLOCK_BREAK, target: minecraft:no_such_block, amount: 0}
                """;
        ContentValidationException exception = assertThrows(ContentValidationException.class,
                () -> new ContentYamlLoader().loadString("broken.yml", yaml));

        String message = exception.getMessage();
        assertTrue(message.contains("schema-version: unsupported version 2"), message);
        assertTrue(message.contains("activities[0].colour: unknown field"), message);
        // The activity namespace "other" differs from the pack id, which is an error.
        assertTrue(message.contains("activities[0].id: namespace must equal pack id 'broken'"), message);
        assertTrue(message.contains("activities[0].steps[0].objectives[0].amount: must be between 1"), message);
        assertTrue(message.contains("activities[0].steps[0].objectives[0].target: is not a valid vanilla BLOCK_BREAK"), message);
        // Exactly the five faults above, with no follow-on issues.
        assertEquals(5, exception.issues().size());
    }

    @Test
    void malformedPacksNameTheirSource() {
        ContentValidationException json = assertThrows(ContentValidationException.class,
                () -> new ContentJsonCodec(new ContentYamlLoader()).importString("pack.json", "{\"pack\": "));
        assertTrue(json.getMessage().startsWith("pack.json: invalid JSON"), json.getMessage());

        ContentValidationException yaml = assertThrows(ContentValidationException.class,
                () -> new ContentYamlLoader().loadString("pack.yml", "pack: [unclosed"));
        assertTrue(yaml.getMessage().startsWith("pack.yml: invalid YAML"), yaml.getMessage());
    }

    @Test
    void safeJsonIsStrictAndCanonical() throws Exception {
        SafeJson.Limits limits = new SafeJson.Limits(200, 3, 10, 20);
        // Each sample breaks one rule: a duplicate key, trailing content, nesting four deep, a
        // leading zero, a 21-character string, a top-level array, an 11-element array.
        for (String rejected : List.of("{\"a\":1,\"a\":2}", "{} []", "{\"a\":[[[1]]]}", "{\"a\":01}",
                "{\"a\":\"" + "x".repeat(21) + "\"}", "[1]", "{\"a\":[1,2,3,4,5,6,7,8,9,10,11]}")) {
            assertThrows(SafeJson.JsonException.class, () -> SafeJson.parseObject(rejected, limits), rejected);
        }
        Map<String, Object> parsed = SafeJson.parseObject(
                " {\"b\": [true, null, -2.50], \"a\": \"\\u00e4\\n\", \"c\": 7} ", limits);
        // Whole numbers are read as Long.
        assertEquals(7L, parsed.get("c"));
        assertEquals("{\"a\":\"ä\\n\",\"b\":[true,null,-2.5],\"c\":7}", SafeJson.writeCanonical(parsed));
    }
}
