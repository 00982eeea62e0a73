package com.dalvarix.android.menu;

/**
 * An entry of the main menu: its id, title and icon resources, and what selecting it does.
 */
public abstract class MenuItem {

    private final int id;
    private final int titleRes;
    private final int iconRes;

    protected MenuItem(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public abstract void onSelect();
}
