/*
 * Plain mutable holder for one app row. Every field starts as null or false until a setter fills
 * it.
 */
package com.eltevel.gameboosterpro.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the lists show it. The game flag is set by the add-games list from the
 * stored game table.
 */
public class AppInfo {
    private String name;
    private String packageName;
    /**
     * Held as a loaded Drawable, so a list of these keeps every icon in memory for as long as the
     * list exists.
     */
    private Drawable icon;
    private boolean game;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isGame() {
        return game;
    }

    public void setGame(boolean game) {
        this.game = game;
    }
}
