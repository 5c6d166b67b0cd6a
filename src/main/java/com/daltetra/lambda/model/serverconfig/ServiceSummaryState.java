/*
 * Only the service id is kept from each entry of the admin listing.
 */
package com.daltetra.lambda.model.serverconfig;

/**
 * A service of an API node, as its admin API lists it.
 */
public class ServiceSummaryState {
    public String serviceId;
}
