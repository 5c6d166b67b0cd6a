/*
 * A tile of a page: tileType says which of insightId, text or grid applies, and box places the
 * tile on the grid of its page or group.
 */
package com.daltetra.dip.dashboards.model;

/**
 * A tile of a dashboard page, at its box on the page's grid: an insight, a text, or a group of tiles.
 */
public class Tile {
    public enum TileType { INSIGHT, TEXT, GROUP }

    /** Where the tile is on its grid, in grid cells. */
    public static class Box {
        public int left;
        public int top;
        public int width;
        public int height;
    }

    /**
     * A tile built without a type set is an insight tile.
     */
    public TileType tileType = TileType.INSIGHT;
    public String title;
    /**
     * Never null on a new tile; all four values start at 0.
     */
    public Box box = new Box();
    /** For an INSIGHT tile: the insight it shows. */
    public String insightId;
    /** For an INSIGHT tile: the type of that insight, e.g. "chart"; set when the dashboard is saved. */
    public String insightType;
    /** For a TEXT tile: its text. */
    public String text;
    /** For a GROUP tile: the tiles it holds. */
    public DashboardPage.Grid grid;
    /** The insight of an INSIGHT tile, filled when the dashboard is read with its content; never stored. */
    public Insight insight;
}
