/*
 * Pairs a prompt with its collection id in one object. The constructor stores both references as
 * given and checks neither.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

/**
 * A prompt, with the collection it belongs to.
 */
public class EnterprisePromptWithCollectionId {
    public String collectionId;
    public EnterprisePrompt prompt;

    public EnterprisePromptWithCollectionId(String collectionId, EnterprisePrompt prompt) {
        this.collectionId = collectionId;
        this.prompt = prompt;
    }
}
