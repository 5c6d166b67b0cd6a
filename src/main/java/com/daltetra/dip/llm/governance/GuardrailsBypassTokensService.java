/*
 * Keeps issued tokens in memory with their expiry times in epoch milliseconds. Issuing a token
 * sweeps out expired ones, and a check drops an expired token it meets, so the map holds only
 * tokens still live or not yet seen again.
 */
package com.daltetra.dip.llm.governance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import com.daltetra.dip.util.SecretKeyGenerator;

/**
 * Tokens given to guardrails that query LLMs themselves, so that their own queries skip the
 * guardrails: a request carrying a live token in {@value #HEADER} is not checked again.
 */
@Service
public class GuardrailsBypassTokensService {
    public static final String HEADER = "X-DKU-Guardrails-Bypass-Token";
    private static final long VALIDITY_MS = 10 * 60 * 1000;

    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    /** A new token, valid for ten minutes. */
    public String issueToken() {
        tokens.values().removeIf(expiry -> expiry < System.currentTimeMillis());
        String token = SecretKeyGenerator.generate(32);
        tokens.put(token, System.currentTimeMillis() + VALIDITY_MS);
        return token;
    }

    public boolean hasValidBypassToken(HttpServletRequest req) {
        String token = req.getHeader(HEADER);
        if (token == null) return false;
        Long expiry = tokens.get(token);
        if (expiry == null) return false;
        // Only a time strictly earlier than now counts as expired, so a token issued at time t
        // still passes at exactly t plus 600000 ms.
        if (expiry < System.currentTimeMillis()) {
            tokens.remove(token);
            return false;
        }
        return true;
    }
}
