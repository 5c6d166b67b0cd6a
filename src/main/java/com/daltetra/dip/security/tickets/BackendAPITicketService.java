package com.daltetra.dip.security.tickets;

import org.springframework.stereotype.Service;

/**
 * The API tickets of the backend.
 */
@Service
public class BackendAPITicketService extends APITicketService {
}
