/*
 * Stand-in for gesture.PageNavigator of the maker's own library ru.drarovio.utilslibrary, which no
 * registry serves: what a swipe left (next) or right (prev) asks of a screen.
 */
package ru.drarovio.utilslibrary.gesture;

public interface PageNavigator {
    void next();

    void prev();
}
