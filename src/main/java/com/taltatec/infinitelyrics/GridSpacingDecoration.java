/*
 * Adds the same pixel offset on all four sides of each cell, so two neighbours together are spaced
 * by the full amount.
 */
package com.taltatec.infinitelyrics;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Spacing between grid cells, given in dp: half of it on each side of every cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // Converts dp to px, then halves and rounds: 8 dp at density 2 gives 8 px per side.
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
