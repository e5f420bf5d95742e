/*
 * Wraps the library's pull-to-refresh layout so that callers depend only on the app's own listener
 * and direction enum.
 */
package com.prirovio.stand.alone;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's pull-to-refresh layout, reporting the direction with the app's own enum.
 */
public class SwipyRefreshLayout extends com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout {

    public SwipyRefreshLayout(Context context) {
        super(context);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        setOnRefreshListener(new com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection direction) {
                // Converts by constant name with valueOf, so the app's enum needs a constant for
                // every library direction name, or IllegalArgumentException is thrown.
                listener.onRefresh(SwipyRefreshLayoutDirection.valueOf(direction.name()));
            }
        });
    }

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }
}
