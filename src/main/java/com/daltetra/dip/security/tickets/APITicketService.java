/*
 * Keeps tickets in one concurrent map keyed by secret: createTicket makes and registers one,
 * getTicket and getTicketAuthCtx look it up, and revokeTicket removes it with every ticket
 * recorded on it through withTicketObtainedUsingCookies. useTicket returns an AutoCloseable that
 * counts one request's use while open; that count does not block revocation.
 */
package com.daltetra.dip.security.tickets;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;

/**
 * API tickets: secrets handed to processes this program starts (webapp backends, code studios), sent
 * back in the {@code x-dku-apiticket} header, each standing for the caller it was issued for. Kept in
 * memory: a restart revokes them all.
 */
public abstract class APITicketService {
    private final Map<String, Ticket> bySecret = new ConcurrentHashMap<>();

    public static class Ticket {
        public final String id;
        public final long creationTime;
        private final String secret;
        private final AuthCtx originalUser;
        private final String description;
        private final Object payload;
        /**
         * Keyed by AuthCtx, so recording a second ticket for the same caller replaces the first in
         * this map; revokeTicket follows only the tickets the map holds.
         */
        private final Map<AuthCtx, Ticket> ticketsObtainedUsingCookies = new ConcurrentHashMap<>();
        private final AtomicInteger usages = new AtomicInteger();

        Ticket(AuthCtx originalUser, String description, Object payload) {
            this.id = SecretKeyGenerator.generate(12);
            // The secret is the fixed dkuapt- prefix plus a generated part, made by a call
            // separate from the id's, and is the only key lookups use.
            this.secret = "dkuapt-" + SecretKeyGenerator.generate(40);
            this.creationTime = System.currentTimeMillis();
            this.originalUser = originalUser;
            this.description = description;
            this.payload = payload;
        }

        public String getSecret() {
            return secret;
        }

        /** The caller the ticket stands for. */
        public AuthCtx getOriginalUser() {
            return originalUser;
        }

        public String getDescription() {
            return description;
        }

        /** What the ticket was issued to (a webapp backend, a code studio, ...). */
        public Object getPayload() {
            return payload;
        }

        /** Tickets obtained with this one for the callers of browser headers, by caller. */
        public Map<AuthCtx, Ticket> getTicketsObtainedUsingCookies() {
            return ticketsObtainedUsingCookies;
        }

        public Ticket withTicketObtainedUsingCookies(AuthCtx authCtx, Ticket ticket) {
            ticketsObtainedUsingCookies.put(authCtx, ticket);
            return this;
        }

        /** How many requests use the ticket now. */
        public int getActiveUsages() {
            return usages.get();
        }
    }

    /** One request's use of a ticket, ended by {@link #close()}. */
    public static class TicketUsage implements AutoCloseable {
        private final Ticket ticket;

        TicketUsage(Ticket ticket) {
            this.ticket = ticket;
            // The count rises when a usage is made and falls when it is closed, so it counts
            // requests between the two.
            ticket.usages.incrementAndGet();
        }

        public Ticket getTicket() {
            return ticket;
        }

        @Override
        public void close() {
            ticket.usages.decrementAndGet();
        }
    }

    public Ticket createTicket(AuthCtx authCtx, String description, Object payload) {
        Ticket ticket = new Ticket(authCtx, description, payload);
        // Registered before return, so the secret works as soon as the caller holds it.
        bySecret.put(ticket.secret, ticket);
        return ticket;
    }

    /** The ticket of that secret; null if none. */
    public Ticket getTicket(String secret) {
        // A null secret returns null without touching the map, as ConcurrentHashMap rejects null
        // keys.
        return secret == null ? null : bySecret.get(secret);
    }

    /** The caller the ticket of that secret stands for; null if no ticket has it. */
    public AuthCtx getTicketAuthCtx(String secret) {
        Ticket ticket = getTicket(secret);
        return ticket == null ? null : ticket.originalUser;
    }

    public TicketUsage useTicket(Ticket ticket) {
        // Each call adds one use until the returned usage is closed; the ticket is not checked
        // against the registry.
        return new TicketUsage(ticket);
    }

    /** Revokes the ticket and those obtained with it. */
    public void revokeTicket(Ticket ticket) {
        bySecret.remove(ticket.secret);
        // The parent is removed first, then each recorded ticket is revoked the same way, so a
        // chain of tickets goes with it.
        ticket.ticketsObtainedUsingCookies.values().forEach(this::revokeTicket);
    }

    public Collection<Ticket> getAllActiveTickets() {
        // A live view of the map that reflects later creations and revocations.
        return bySecret.values();
    }
}
