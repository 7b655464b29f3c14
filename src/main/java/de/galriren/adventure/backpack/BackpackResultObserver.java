package de.galriren.adventure.backpack;

import de.galriren.adventure.engine.EngineEvent;
import de.galriren.adventure.engine.EngineEventType;
import de.galriren.adventure.engine.EngineResult;
import de.galriren.adventure.paper.EngineResultObserver;
import de.galriren.adventure.paper.PlayerLocaleResolver;
import de.galriren.adventure.paper.SystemLocale;
import de.galriren.adventure.registry.ActivityRegistry;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Leert nach einer gescheiterten oder abgebrochenen Challenge den Rucksack des Spielers, wenn der
 * passende Laufzeitschalter an ist, und sagt es ihm.
 */
public final class BackpackResultObserver implements EngineResultObserver {
    private final BackpackService service;
    private final BackpackPolicyView policy;
    private final PlayerLocaleResolver languages;
    private final Logger logger;

    public BackpackResultObserver(BackpackService service, BackpackPolicyView policy,
                                  PlayerLocaleResolver languages, Logger logger) {
        this.service = Objects.requireNonNull(service, "service");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.languages = Objects.requireNonNull(languages, "languages");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    @Override
    public void afterAccepted(Player player, EngineResult result, ActivityRegistry registry) {
        // Only the first event that matches a switched-on policy counts. The loop returns after
        // it, whether clearing worked or not.
        for (EngineEvent event : result.events()) {
            // A switch that is off makes its event type count as no match, so a later event in the
            // same result can still trigger clearing.
            boolean failed = event.type() == EngineEventType.FAILED && policy.clearOnChallengeFailure();
            boolean cancelled = event.type() == EngineEventType.CANCELLED && policy.clearOnChallengeCancel();
            if (!failed && !cancelled) {
                continue;
            }
            // The player's language is looked up only once a clear is due.
            SystemLocale language = languages.forPlayer(player.getUniqueId());
            try {
                // clear returns false for a backpack that was already empty. The player then gets
                // no message, but the empty contents are still saved.
                if (service.clear(player.getUniqueId())) {
                    player.sendMessage(Component.text(failed
                            ? language.text("Challenge gescheitert: Dein Rucksack wurde geleert.",
                                    "Challenge failed: your backpack was emptied.")
                            : language.text("Challenge abgebrochen: Dein Rucksack wurde geleert.",
                                    "Challenge cancelled: your backpack was emptied."), NamedTextColor.YELLOW));
                }
            } catch (IOException exception) {
                // A failed clear is only logged. The player is not told and the result stays
                // accepted.
                logger.warning("Rucksack von " + player.getName() + " konnte nicht geleert werden: " + exception.getMessage());
            }
            // One emptying per result is enough, however many runs ended in it.
            return;
        }
    }
}
