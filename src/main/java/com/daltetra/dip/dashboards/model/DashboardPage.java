/*
 * A page's tiles form a tree, because a group tile holds a grid of its own; getFlattenedTileList
 * walks that tree depth-first into one list.
 */
package com.daltetra.dip.dashboards.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page (slide) of a dashboard: a grid of tiles, where a group tile holds a grid of its own.
 */
public class DashboardPage {
    public String id;
    public String title;
    public Grid grid = new Grid();

    /** Tiles laid out on a grid, each at its box. */
    public static class Grid {
        public List<Tile> tiles = new ArrayList<>();
    }

    /** Every tile of the page, those inside group tiles included, groups before their content. */
    public List<Tile> getFlattenedTileList() {
        List<Tile> ret = new ArrayList<>();
        addTiles(grid, ret);
        return ret;
    }

    private static void addTiles(Grid grid, List<Tile> ret) {
        // A null grid or tile list, such as a group tile with no grid, adds nothing instead of
        // failing.
        if (grid == null || grid.tiles == null) return;
        for (Tile tile : grid.tiles) {
            ret.add(tile);
            // Recursion goes only into GROUP tiles; a grid set on a tile of another type is
            // ignored.
            if (tile.tileType == Tile.TileType.GROUP) addTiles(tile.grid, ret);
        }
    }
}
