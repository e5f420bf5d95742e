/*
 * Maps an integer code to a refresh direction.
 */
package com.prirovio.stand.alone;

public enum SwipyRefreshLayoutDirection {
    TOP(0),
    BOTTOM(1),
    BOTH(2);

    private int mValue;

    SwipyRefreshLayoutDirection(int value) {
        this.mValue = value;
    }

    public static SwipyRefreshLayoutDirection getFromInt(int value) {
        // BOTH is the fallback, so any unmatched code, such as 5, yields BOTH.
        SwipyRefreshLayoutDirection result = BOTH;

        for (SwipyRefreshLayoutDirection layoutDirection : SwipyRefreshLayoutDirection.values()) {
            if (layoutDirection.mValue == value) {
                result = layoutDirection;
                break;
            }
        }

        return result;
    }
}
