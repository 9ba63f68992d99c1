package jp.co.zennoro.cafesnap.request.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.api.model.CountedItem;

/**
 * Search filter that is passed around through Java serialization. The coordinates are boxed so
 * that null means not set.
 */
public class SearchCondition implements Serializable {

  private String cafeName;
  private Double latitude;
  private Double longitude;
  private String station;
  private String city;
  private String area;
  private String prefecture;
  private ArrayList<CountedItem> selectedCategories;
  private ArrayList<CountedItem> excludedCategories;
  private ArrayList<String> tags;

  /**
   * The three lists start empty so the add methods and isEmpty work without null checks.
   */
  public SearchCondition() {
    tags = new ArrayList<String>();
    selectedCategories = new ArrayList<CountedItem>();
    excludedCategories = new ArrayList<CountedItem>();
  }

  public Double getLatitude() {
    return latitude;
  }

  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

  public String getStation() {
    return station;
  }

  public void setStation(String station) {
    this.station = station;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getArea() {
    return area;
  }

  public void setArea(String area) {
    this.area = area;
  }

  public String getPrefecture() {
    return prefecture;
  }

  public void setPrefecture(String prefecture) {
    this.prefecture = prefecture;
  }

  public ArrayList<CountedItem> getSelectedCategories() {
    return selectedCategories;
  }

  /**
   * Keeps the caller's list, not a copy. Passing null makes addSelectedCategory and isEmpty throw
   * NullPointerException. setTags and setExcludedCategories behave the same way.
   */
  public void setSelectedCategories(ArrayList<CountedItem> selectedCategories) {
    this.selectedCategories = selectedCategories;
  }

  public void addSelectedCategory(CountedItem category) {
    this.selectedCategories.add(category);
  }

  public ArrayList<String> getTags() {
    return tags;
  }

  public void setTags(ArrayList<String> tags) {
    this.tags = tags;
  }

  public void addTag(String tag) {
    this.tags.add(tag);
  }

  public String getCafeName() {
    return cafeName;
  }

  public void setCafeName(String cafeName) {
    this.cafeName = cafeName;
  }

  public ArrayList<CountedItem> getExcludedCategories() {
    return excludedCategories;
  }

  public void setExcludedCategories(ArrayList<CountedItem> excludedCategories) {
    this.excludedCategories = excludedCategories;
  }

  public void addExcludedCategory(CountedItem excludedCategory) {
    this.excludedCategories.add(excludedCategory);
  }

  /**
   * Returns a new list with one id per entry of getExcludedCategories(), in list order. It is
   * empty when that list is empty.
   */
  public List<Integer> getCategoryIds() {
    List<Integer> ids = new ArrayList<Integer>();
    for (CountedItem item : getExcludedCategories()) {
      ids.add(Integer.valueOf(item.getId()));
    }
    return ids;
  }

  /**
   * Only the coordinates, cafe name, prefecture, both category lists and tags are checked. A null
   * or empty string counts as unset.
   */
  public boolean isEmpty() {
    return (latitude == null)
        && (longitude == null)
        && TextUtils.isEmpty(cafeName)
        && TextUtils.isEmpty(prefecture)
        && selectedCategories.isEmpty()
        && excludedCategories.isEmpty()
        && tags.isEmpty();
  }
}
