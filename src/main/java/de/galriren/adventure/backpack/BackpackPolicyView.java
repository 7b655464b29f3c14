package de.galriren.adventure.backpack;

/** Wann der Rucksack eines Spielers nach einem beendeten Challenge-Lauf geleert wird. */
public interface BackpackPolicyView {
    /**
     * True means a FAILED event empties the backpack; the next switch does the same for CANCELLED.
     */
    boolean clearOnChallengeFailure();

    boolean clearOnChallengeCancel();
}
