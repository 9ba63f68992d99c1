/*
 * Generic callback that delivers a single result of type T.
 */
package jp.co.zennoro.cafesnap.view.adapter;

public interface ResultCallback<T> {

    void onResult(T result);
}
