/*
 * Carries a recipe's status messages and the caller's sequence id, built by RecipeStatusComputer
 * and sent back as is.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;

/**
 * What is wrong or to watch in a recipe, as messages.
 */
public abstract class RecipeStatus {
    /** Echoes the sequence id of the request, so that a caller matches answers to its requests. */
    public String sequenceId;
    public InfoMessages topLevelMessages = new InfoMessages();
    /** All the messages of the status, summarized; filled when the status is sent. */
    public InfoMessages allMessagesForFrontend;

    /**
     * Copies into a new container, so adding to the result leaves topLevelMessages unchanged.
     */
    public InfoMessages gatherAllMessages() {
        InfoMessages all = new InfoMessages();
        topLevelMessages.messages.forEach(all::addMessage);
        return all;
    }

    /** A status with top-level messages only. */
    public static class BasicRecipeStatus extends RecipeStatus {
    }
}
