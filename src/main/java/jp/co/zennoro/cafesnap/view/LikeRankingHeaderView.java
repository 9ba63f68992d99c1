/*
 * Inflates the header_like_ranking layout into itself when constructed, and can only be created
 * from code, since it has just a Context constructor.
 */
package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.view.View;

import jp.co.zennoro.cafesnap.R;

public final class LikeRankingHeaderView extends com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader {

    public LikeRankingHeaderView(Context context) {
        super(context);
        View.inflate(context, R.layout.header_like_ranking, this);
    }
}
