/*
 * Writes bytes to a temporary file in the target's directory, forces them to the device, then
 * renames the temporary over the target in one atomic move. Readers therefore see either the old
 * content or the complete new content. If any step before the move fails, the temporary is deleted
 * and the target stays as it was.
 */
package de.galriren.adventure.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/** Replaces a file's content in one atomic step; config, progress and preferences all save this way. */
public final class AtomicFiles {
    private AtomicFiles() {}

    public static void writeAtomically(Path file, String content) throws IOException {
        // Strings are encoded as UTF-8, matching the UTF-8 reads in the stores.
        writeAtomically(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeAtomically(Path file, byte[] bytes) throws IOException {
        Path target = file.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Konfigurationspfad besitzt kein Elternverzeichnis: " + target);
        }
        Files.createDirectories(parent);
        if (Files.isDirectory(target)) {
            throw new IOException("Konfigurationsziel ist ein Verzeichnis: " + target);
        }

        // The temporary sits in the same directory so the rename stays within one file system. Its
        // leading dot and random middle part keep it distinct from the target's name.
        Path temporary = Files.createTempFile(parent, "." + target.getFileName() + '.', ".tmp");
        boolean moved = false;
        try {
            try (FileChannel channel = FileChannel.open(
                    temporary,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
            )) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // FileChannel.write may write only part of the buffer, so it is repeated until
                // nothing remains.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // Forced to the device before the move, so the renamed file cannot point at
                // content that was never written out.
                channel.force(true);
            }
            try {
                Files.move(
                        temporary,
                        target,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                );
                moved = true;
            } catch (AtomicMoveNotSupportedException exception) {
                throw new IOException(
                        "Das Dateisystem unterstuetzt keinen atomaren Austausch fuer " + target,
                        exception
                );
            }
        } finally {
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }
}
