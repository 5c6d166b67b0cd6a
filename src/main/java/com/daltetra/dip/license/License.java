/*
 * A plain data holder for a licence's id, licensee, expiry and key-value properties, with no
 * behaviour of its own.
 */
package com.daltetra.dip.license;

import java.util.Map;

/**
 * The content of a licence, once its signature is verified.
 */
public class License {
    public String licenseId;
    public String licensee;
    public long expiresOn;
    public Map<String, String> properties;
}
