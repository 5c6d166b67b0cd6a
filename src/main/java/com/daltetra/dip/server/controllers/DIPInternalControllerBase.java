package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;

/**
 * The base of the internal controllers ({@code /api/...}).
 */
public class DIPInternalControllerBase extends DKUControllerBase {
}
