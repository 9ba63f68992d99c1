/*
 * Getters return exactly what the matching setter stored, with no trimming or checks, so null and
 * empty strings pass through unchanged. No serialVersionUID is declared, so changing the fields
 * changes the computed one and earlier serialized forms stop loading.
 */
package jp.co.zennoro.cafesnap.request.model;

import java.io.File;
import java.io.Serializable;

/**
 * Plain holder for one profile edit (its texts and imageFile), serialized as a whole. All fields
 * start null.
 */
public class UploadData implements Serializable {

  private String genre;
  private String area;
  /**
   * Serializing a File keeps only its path, not the image bytes, so the file must still exist at
   * that path when the data is read back.
   */
  private File imageFile;
  private String introduction;
  private String menu;
  private String name;
  private String nickname;
  private String url;

  public String getArea() {
    return area;
  }

  public String getGenre() {
    return genre;
  }

  public File getImageFile() {
    return imageFile;
  }

  public String getIntroduction() {
    return introduction;
  }

  public String getMenu() {
    return menu;
  }

  public String getName() {
    return this.name;
  }

  public String getNickname() {
    return nickname;
  }

  public String getUrl() {
    return this.url;
  }

  public void setArea(String area) {
    this.area = area;
  }

  public void setGenre(String genre) {
    this.genre = genre;
  }

  public void setImageFile(File imageFile) {
    this.imageFile = imageFile;
  }

  public void setIntroduction(String introduction) {
    this.introduction = introduction;
  }

  public void setMenu(String menu) {
    this.menu = menu;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
