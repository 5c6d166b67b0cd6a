package com.daltetra.dip.security.sso;

import org.springframework.stereotype.Service;

/**
 * Single sign-on of users through the provider of the general settings' {@code ssoSettings}. No
 * login page is part of this program, so no sign-in goes through it yet.
 */
@Service
public class DSSSSOService {
}
