/*
 * Plain data: a titled list of items, each with its text and a done flag. On construction items is
 * an empty list, not null.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A checklist of an object: a title and items to tick off.
 */
public class Checklist {
    public String title;
    public List<ChecklistItem> items = new ArrayList<>();

    public static class ChecklistItem {
        public String text;
        public boolean done;
    }
}
