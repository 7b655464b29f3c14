package de.galriren.adventure.cloud;

import de.galriren.adventure.content.ContentJsonCodec;
import de.galriren.adventure.content.ContentValidationException;
import de.galriren.adventure.content.ContentYamlLoader;
import de.galriren.adventure.json.SafeJson;
import de.galriren.adventure.storage.AtomicFiles;
import de.galriren.adventure.model.ActivityDefinition;
import de.galriren.adventure.model.ContentPack;
import de.galriren.adventure.registry.ActivityRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs challenges downloaded from the cloud into the content folder, as {@code cloud/<pack id>.json},
 * and remembers which cloud challenge version each installed activity revision came from. That
 * record lies beside the content folder ({@code cloud-challenges.json}), so the content loader never
 * reads it as a pack.
 */
public final class CloudChallengeInstaller {
    private final Path contentDirectory;
    private final Path versionFile;
    /** Key "activityId#revision", value the cloud challenge version id. */
    private final Map<String, String> versions = new ConcurrentHashMap<>();

    public CloudChallengeInstaller(Path contentDirectory) throws IOException {
        this.contentDirectory = Objects.requireNonNull(contentDirectory, "contentDirectory").toAbsolutePath().normalize();
        // resolveSibling places the file next to the folder, e.g. content/ gives
        // cloud-challenges.json in content's parent.
        this.versionFile = this.contentDirectory.resolveSibling("cloud-challenges.json");
        if (!Files.exists(versionFile)) return;
        try {
            // The version file is parsed with the ledger's size and depth limits.
            Map<String, Object> root = SafeJson.parseObject(Files.readString(versionFile), ActionLedger.FILE_LIMITS);
            ((Map<?, ?>) root.get("challenges")).forEach((key, value) -> versions.put((String) key, (String) value));
        } catch (SafeJson.JsonException | RuntimeException exception) {
            throw new IOException("Cloud-Challenge-Verzeichnis ist ungueltig: " + versionFile, exception);
        }
    }

    public Optional<String> challengeVersionId(String activityId, int revision) {
        // Key example: activity "quest" in revision 3 is stored as "quest#3".
        return Optional.ofNullable(versions.get(activityId + '#' + revision));
    }

    /**
     * Imports the downloaded pack, which must hold exactly one activity, and builds the registry the
     * server would have with it: every pack of the content folder plus this one, where it replaces
     * an earlier version of the same cloud pack. Nothing is written before commit().
     */
    public PreparedChallenge prepare(RemoteAction action, CloudApi.ChallengeDownload download)
            throws IOException, ContentValidationException {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(download, "download");
        // A fresh codec is created for every download.
        ContentJsonCodec codec = new ContentJsonCodec(new ContentYamlLoader());
        String json = new String(download.canonicalJson(), StandardCharsets.UTF_8);
        ContentPack pack = codec.importString("cloud challenge " + download.challengeVersionId(), json);
        if (pack.activities().size() != 1) {
            // This is thrown as IllegalArgumentException, not ContentValidationException, so
            // callers must catch it separately.
            throw new IllegalArgumentException("a cloud challenge must hold exactly one activity");
        }
        // The pack id becomes the file name. A later download of the same pack id overwrites this
        // file on commit.
        Path target = contentDirectory.resolve("cloud").resolve(pack.id() + ".json");
        List<ContentPack> packs = new ArrayList<>(ActivityRegistry.loadDirectory(contentDirectory).packs());
        // Removal matches by ContentPack equality. The installed file is therefore imported with
        // the same codec as the download so the two compare equal.
        if (Files.exists(target)) {
            // Die bisherige Fassung desselben Cloud-Packs wird ersetzt, nicht doppelt geladen.
            packs.remove(codec.importString(target.toString(), Files.readString(target)));
        }
        // getFirst always finds one activity, because the size was checked above.
        packs.add(pack);
        // Doppelte Activity-IDs mit lokalen Packs scheitern hier mit IllegalArgumentException.
        return new PreparedChallenge(pack.activities().getFirst(), new ActivityRegistry(packs), target, json,
                download.challengeVersionId());
    }

    /** A validated download, not yet written; exactly one of commit() and rollback() ends it. */
    public final class PreparedChallenge {
        private final ActivityDefinition activity;
        private final ActivityRegistry registry;
        private final Path target;
        private final String json;
        private final String challengeVersionId;
        private boolean finished;

        /**
         * Only prepare creates instances.
         */
        private PreparedChallenge(ActivityDefinition activity, ActivityRegistry registry, Path target, String json,
                String challengeVersionId) {
            this.activity = activity;
            this.registry = registry;
            this.target = target;
            this.json = json;
            this.challengeVersionId = challengeVersionId;
        }

        public ActivityDefinition activity() {
            return activity;
        }

        public ActivityRegistry registry() {
            return registry;
        }

        /** Writes the pack into the content folder, then records its version id. */
        public void commit() throws IOException {
            // Locking the installer makes commits run one after another, so two commits cannot
            // drop each other's version entries.
            synchronized (CloudChallengeInstaller.this) {
                // The instance is marked finished before writing. A second commit throws, and a
                // commit whose write fails still counts as finished, so trying again needs a new
                // prepare.
                finish();
                // The pack is written before the version record. A failure between the two leaves
                // the pack installed with no version id recorded.
                AtomicFiles.writeAtomically(target, json);
                // The TreeMap gives the file sorted keys. Working on a copy means the shared map
                // changes only after the file write succeeded.
                Map<String, String> updated = new TreeMap<>(versions);
                updated.put(activity.id() + '#' + activity.revision(), challengeVersionId);
                AtomicFiles.writeAtomically(versionFile, SafeJson.writeCanonical(
                        Map.of("format-version", 1, "challenges", updated)));
                // putAll only adds or replaces; entries for older revisions are never removed.
                versions.putAll(updated);
            }
        }

        /** Drops the prepared pack; since prepare wrote nothing, nothing is left behind. */
        public void rollback() {
            synchronized (CloudChallengeInstaller.this) {
                finish();
            }
        }

        private void finish() {
            if (finished) throw new IllegalStateException("prepared challenge already committed or rolled back");
            finished = true;
        }
    }
}
