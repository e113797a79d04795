/*
 * Stand-in for com.jpeng.jpspringmenu.MenuListener of the JPSpringMenu library: told by SpringMenu
 * when its menu opens or closes and how far the menu has slid in (0 closed, 1 open).
 */
package com.jpeng.jpspringmenu;

public interface MenuListener {

    void onMenuOpen();

    void onMenuClose();

    void onProgressUpdate(float value, boolean expanding);
}
