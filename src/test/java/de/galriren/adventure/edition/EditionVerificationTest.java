package de.galriren.adventure.edition;

import de.galriren.adventure.content.ContentLoadingTest;
import de.galriren.adventure.content.ContentYamlLoader;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class EditionVerificationTest {
    @Test
    void bundledDescriptorMatchesStarterChallengeCount() throws Exception {
        EditionDescriptor descriptor = EditionDescriptor.load(getClass().getClassLoader());
        // Every activity in the bundled starter pack counts as a challenge here.
        int challenges = new ContentYamlLoader()
                .loadString("starter.yml", new String(ContentLoadingTest.bundledStarter(), StandardCharsets.UTF_8))
                .activities().size();

        assertDoesNotThrow(() -> EditionContentVerifier.verify(descriptor, challenges));
        EditionDescriptorException mismatch = assertThrows(EditionDescriptorException.class,
                () -> EditionContentVerifier.verify(descriptor, challenges + 1));
        // The bundled descriptor declares 8, so passing one more must fail with exactly this
        // message.
        assertEquals("COMMUNITY package declares 8 challenges but contains 9", mismatch.getMessage());
    }
}
