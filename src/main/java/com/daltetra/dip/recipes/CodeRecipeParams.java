package com.daltetra.dip.recipes;

/**
 * The params of a code recipe (Python, R, SQL...), whose code is its payload.
 */
public class CodeRecipeParams {
}
