package jp.co.zennoro.cafesnap.fragment;

import b.a.b.s;

/**
 * Receives a request error; ContributionsFragment passes itself to its adapter as one.
 */
public interface ErrorCallback {

    public abstract void onError(s error);

}
