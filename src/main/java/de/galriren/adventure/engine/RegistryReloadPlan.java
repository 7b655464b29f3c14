package de.galriren.adventure.engine;

import de.galriren.adventure.registry.ActivityRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Plan for replacing the activity registry.
 *
 * @param previousRegistry registry that was visible before replacement
 * @param replacementRegistry registry to publish
 * @param reconciledProfiles per-player profile updates
 * @param reconciliation aggregate continuity result
 */
public record RegistryReloadPlan(
    ActivityRegistry previousRegistry,
    ActivityRegistry replacementRegistry,
    Map<UUID, PlayerProfile> reconciledProfiles,
    RegistryReconciliation reconciliation) {
  /**
   * Copies the profile map into an unmodifiable map in its given order and requires all fields.
   *
   * @param previousRegistry previous registry snapshot
   * @param replacementRegistry replacement registry snapshot
   * @param reconciledProfiles planned profile snapshots
   * @param reconciliation aggregate reconciliation result
   */
  public RegistryReloadPlan {
    previousRegistry = Objects.requireNonNull(previousRegistry, "previousRegistry");
    replacementRegistry =
        Objects.requireNonNull(replacementRegistry, "replacementRegistry");
    // The copy keeps the caller's iteration order; the plan sees no later changes to that map.
    reconciledProfiles =
        Collections.unmodifiableMap(
            new LinkedHashMap<>(
                Objects.requireNonNull(reconciledProfiles, "reconciledProfiles")));
    reconciliation = Objects.requireNonNull(reconciliation, "reconciliation");
  }
}
