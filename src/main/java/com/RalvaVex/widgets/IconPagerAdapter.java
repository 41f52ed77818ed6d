/*
 * Contract for adapters that supply a page count and per-page icons.
 */
package com.RalvaVex.widgets;

public interface IconPagerAdapter {

    int getCount();

    int getIconResId(int index);
}
