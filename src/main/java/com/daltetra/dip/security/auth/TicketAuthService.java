/*
 * Reads the ticket header, looks the ticket up and starts a use of it. A missing header and an
 * unknown ticket fail with different second arguments, so callers can tell the two apart.
 */
package com.daltetra.dip.security.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.tickets.APITicketService;

/**
 * Resolves the API ticket a request carries in its {@code x-dku-apiticket} header.
 */
@Service
public class TicketAuthService {
    /**
     * MetaAuthService reads this constant too, so both services look at the same header.
     */
    public static final String TICKET_HEADER = "x-dku-apiticket";

    @Autowired private APITicketService apiTicketService;

    /** A use of the request's ticket, to close when the request is done; fails without a valid one. */
    public APITicketService.TicketUsage getAndUseMandTicket(HttpServletRequest req) throws NotAuthenticatedException {
        String secret = req.getHeader(TICKET_HEADER);
        // The second argument marks the failure: no-api-ticket here, and bad-api-ticket below for
        // an unknown ticket.
        if (secret == null) throw new NotAuthenticatedException("No API ticket in the request", "no-api-ticket");
        APITicketService.Ticket ticket = apiTicketService.getTicket(secret);
        if (ticket == null) throw new NotAuthenticatedException("Invalid API ticket", "bad-api-ticket");
        // Only a ticket that was found reaches useTicket, and the returned usage belongs to the
        // caller to close.
        return apiTicketService.useTicket(ticket);
    }
}
