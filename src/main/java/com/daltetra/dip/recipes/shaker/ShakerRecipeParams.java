package com.daltetra.dip.recipes.shaker;

/**
 * The params of a shaker (prepare) recipe, whose script of steps is its payload.
 */
public class ShakerRecipeParams {
}
