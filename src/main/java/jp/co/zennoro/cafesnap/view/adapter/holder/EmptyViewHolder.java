/*
 * Holds a row view that needs no binding or click handling, for list positions that show fixed
 * content.
 */
package jp.co.zennoro.cafesnap.view.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
