package de.galriren.adventure.cloud;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LinkCodeServiceTest {
    @Test
    void sessionHasReadableCodeAndExpires() {
        Instant now = Instant.parse("2025-01-01T10:00:00Z");
        LinkCodeService service = new LinkCodeService(Clock.fixed(now, ZoneOffset.UTC));
        LinkCodeService.LinkSession session = service.create(Duration.ofMinutes(10));

        assertTrue(session.code().matches("QK-[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}"), session.code());
        assertEquals(LinkCodeService.sha256Hex(session.code()), session.codeHash());
        assertFalse(session.toString().contains(session.claimSecret()));
        assertFalse(service.expired(session));
        // Expiry is inclusive: at exactly created + 10 minutes the session already counts as
        // expired.
        assertTrue(new LinkCodeService(Clock.fixed(now.plusSeconds(600), ZoneOffset.UTC)).expired(session));
        // Lifetimes above 30 minutes are refused.
        assertThrows(IllegalArgumentException.class, () -> service.create(Duration.ofMinutes(31)));
    }
}
