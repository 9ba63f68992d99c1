/*
 * Read-only contract for an image path paired with a numeric id.
 */
package jp.co.zennoro.cafesnap.api.model;

/**
 * カフェ写真のパス
 */
public interface ImageRef {
    public abstract String getImage();
    public abstract int getId();
}
