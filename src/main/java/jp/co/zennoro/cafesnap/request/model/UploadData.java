package jp.co.zennoro.cafesnap.request.model;

import java.io.File;
import java.io.Serializable;

/**
 * Plain holder for one image upload, serialized as a whole. All fields start null, and nothing
 * keeps the paths, file name, MIME type and imageFile consistent with each other.
 */
public class UploadData implements Serializable {

  private String photoPath;
  private String thumbnailPath;
  private File imageFile;
  private String caption;
  private String comment;
  private String fileName;
  private String mimeType;
  private String filePath;

  public String getThumbnailPath() {
    return thumbnailPath;
  }

  public String getPhotoPath() {
    return photoPath;
  }

  public File getImageFile() {
    return imageFile;
  }

  public String getCaption() {
    return caption;
  }

  public String getComment() {
    return comment;
  }

  public String getFileName() {
    return this.fileName;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getFilePath() {
    return this.filePath;
  }

  public void setThumbnailPath(String thumbnailPath) {
    this.thumbnailPath = thumbnailPath;
  }

  public void setPhotoPath(String photoPath) {
    this.photoPath = photoPath;
  }

  public void setImageFile(File imageFile) {
    this.imageFile = imageFile;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public void setFilePath(String path) {
    this.filePath = path;
  }
}
