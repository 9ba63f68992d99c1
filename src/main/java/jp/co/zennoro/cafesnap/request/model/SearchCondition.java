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
  private String menuLabel;
  private String featureLabel;
  private String area;
  private String prefecture;
  private ArrayList<CountedItem> menus;
  private ArrayList<CountedItem> zones;
  private ArrayList<String> tags;

  /**
   * The three lists start empty so the add methods and isEmpty work without null checks.
   */
  public SearchCondition() {
    tags = new ArrayList<String>();
    menus = new ArrayList<CountedItem>();
    zones = new ArrayList<CountedItem>();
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

  public String getMenuLabel() {
    return menuLabel;
  }

  public void setMenuLabel(String menuLabel) {
    this.menuLabel = menuLabel;
  }

  public String getFeatureLabel() {
    return featureLabel;
  }

  public void setFeatureLabel(String featureLabel) {
    this.featureLabel = featureLabel;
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

  public ArrayList<CountedItem> getMenus() {
    return menus;
  }

  /**
   * Keeps the caller's list, not a copy. Passing null makes addMenu and isEmpty throw
   * NullPointerException. setTags and setZones behave the same way.
   */
  public void setMenus(ArrayList<CountedItem> menus) {
    this.menus = menus;
  }

  public void addMenu(CountedItem menu) {
    this.menus.add(menu);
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

  public ArrayList<CountedItem> getZones() {
    return zones;
  }

  public void setZones(ArrayList<CountedItem> zones) {
    this.zones = zones;
  }

  public void addZone(CountedItem zone) {
    this.zones.add(zone);
  }

  /**
   * Returns a new list with one id per entry of getZones(), in list order. It is
   * empty when that list is empty.
   */
  public List<Integer> getZoneIds() {
    List<Integer> ids = new ArrayList<Integer>();
    for (CountedItem item : getZones()) {
      ids.add(Integer.valueOf(item.getId()));
    }
    return ids;
  }

  /**
   * Only the coordinates, cafe name, prefecture, menus, zones and tags are checked. A null
   * or empty string counts as unset.
   */
  public boolean isEmpty() {
    return (latitude == null)
        && (longitude == null)
        && TextUtils.isEmpty(cafeName)
        && TextUtils.isEmpty(prefecture)
        && menus.isEmpty()
        && zones.isEmpty()
        && tags.isEmpty();
  }
}
