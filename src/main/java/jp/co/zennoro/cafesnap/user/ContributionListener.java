/*
 * Callbacks that report a post being liked, deleted or edited, or a Volley error; extending
 * Serializable lets implementations be placed in a Bundle or an Intent.
 */
package jp.co.zennoro.cafesnap.user;

import com.android.volley.VolleyError;

import java.io.Serializable;

import jp.co.zennoro.cafesnap.api.model.Contribution;

/**
 * 投稿に対する変更を受け取るためのリスナインターフェース
 */
public interface ContributionListener extends Serializable {
    void onContributionLiked(Contribution contribution);
    void onContributionDeleted(Contribution contribution);
    void onContributionEdited(Contribution contribution);
    void onError(VolleyError error);
}
