/*
 * Three values; with OAUTH2, the accepted tokens are described by OAuth2Config.
 */
package com.daltetra.lambda.model.serverconfig;

/**
 * How the API node lets queries of a service in.
 */
public enum LambdaAuthMethod {
    PUBLIC, API_KEYS, OAUTH2
}
