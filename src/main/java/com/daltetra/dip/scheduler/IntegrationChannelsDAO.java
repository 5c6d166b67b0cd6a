/*
 * Loads and saves the whole channel list as one object in the current transaction. Lookups scan
 * the list that list returns, and any change is made by saving a full new list.
 */
package com.daltetra.dip.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The messaging channels of the instance, stored as one list in {@code config/messaging-channels.json};
 * read and written in the thread's transaction, with no permission check.
 */
@Service
public class IntegrationChannelsDAO {
    static final String FILE = "messaging-channels.json";

    static class ChannelsFile {
        List<IntegrationChannel> channels = new ArrayList<>();
    }

    /**
     * Runs the IntegrationChannel JSON registration when the service is built, before any read or
     * write here.
     */
    public IntegrationChannelsDAO() {
        IntegrationChannel.registerJSON();
    }

    /** All channels, in their stored order, as a list the caller may change. */
    public List<IntegrationChannel> list() {
        ChannelsFile f = TransactionContext.retrieve().readObjectUnsafe(FILE, ChannelsFile.class);
        // A missing file and a missing channels list both give an empty list. The copy keeps a
        // caller's changes off the object that was read.
        return f == null || f.channels == null ? new ArrayList<>() : new ArrayList<>(f.channels);
    }

    /** The channel; fails with 404 if there is none of that id. */
    public IntegrationChannel getMandatory(String id) {
        // If several channels share the id, the first one in stored order is returned.
        return list().stream().filter(c -> Objects.equals(c.id, id)).findFirst()
                .orElseThrow(() -> new NotFoundException("Messaging channel does not exist: " + id));
    }

    /** Replaces the stored list, in the thread's write transaction. */
    public void save(List<IntegrationChannel> channels) {
        ChannelsFile f = new ChannelsFile();
        // Copies the given list, so the object written does not share the caller's list.
        f.channels = new ArrayList<>(channels);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }
}
