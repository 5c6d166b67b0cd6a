/*
 * Three strings: the token issuer, the expected audience and the JWKS URI.
 */
package com.daltetra.lambda.model.serverconfig;

/**
 * The OAuth2 tokens a service accepts when it is queried with {@link LambdaAuthMethod#OAUTH2}.
 */
public class OAuth2Config {
    public String issuer;
    public String audience;
    public String jwksUri;
}
