/*
 * Serializable holder for the text fields of a cafe form, each a CharSequence that stays null
 * until its setter runs. Getters return exactly the stored reference and setters store what they
 * are given, with no trimming, parsing or validation. Serialization writes every field, so each
 * value's runtime class must itself be Serializable, or writing fails with
 * NotSerializableException. No serialVersionUID is declared, so adding, removing or retyping a
 * field changes the computed one and earlier serialized forms no longer load.
 */
package jp.co.zennoro.cafesnap.request.model;

import java.io.Serializable;

public class FormFields implements Serializable {

  private CharSequence address;
  private CharSequence areaName;
  /**
   * The three prices are kept as text; nothing here checks that they are numbers.
   */
  private CharSequence breakPrice;
  /**
   * Held as text like every other field, with no numeric check.
   */
  private CharSequence cafeId;
  private CharSequence name;
  private CharSequence category;
  private CharSequence dayPrice;
  private CharSequence furigana;
  private CharSequence holiday;
  private CharSequence homepage;
  private CharSequence introduction;
  /**
   * Latitude and longitude are separate texts, and nothing here requires both to be set together.
   */
  private CharSequence lat;
  private CharSequence lng;
  private CharSequence nightPrice;
  private CharSequence note;
  private CharSequence onlineShop;
  private CharSequence openingHours;
  private CharSequence recommendMenu;
  private CharSequence recommendTime;
  /**
   * Also plain text, so a seat count such as 20 is held as "20".
   */
  private CharSequence seat;
  private CharSequence station;
  private CharSequence tel;

  public CharSequence getAddress() {
    return address;
  }

  /**
   * The reference is stored, not copied, so later edits to a mutable CharSequence show through
   * getAddress; every setter below works the same way.
   */
  public void setAddress(CharSequence address) {
    this.address = address;
  }

  public CharSequence getAreaName() {
    return areaName;
  }

  public void setAreaName(CharSequence areaName) {
    this.areaName = areaName;
  }

  public CharSequence getBreakPrice() {
    return breakPrice;
  }

  public void setBreakPrice(CharSequence breakPrice) {
    this.breakPrice = breakPrice;
  }

  public CharSequence getCafeId() {
    return cafeId;
  }

  public void setCafeId(CharSequence cafeId) {
    this.cafeId = cafeId;
  }

  public CharSequence getName() {
    return name;
  }

  public void setName(CharSequence name) {
    this.name = name;
  }

  public CharSequence getCategory() {
    return category;
  }

  public void setCategory(CharSequence category) {
    this.category = category;
  }

  public CharSequence getDayPrice() {
    return dayPrice;
  }

  public void setDayPrice(CharSequence dayPrice) {
    this.dayPrice = dayPrice;
  }

  public CharSequence getFurigana() {
    return furigana;
  }

  public void setFurigana(CharSequence furigana) {
    this.furigana = furigana;
  }

  public CharSequence getHoliday() {
    return holiday;
  }

  public void setHoliday(CharSequence holiday) {
    this.holiday = holiday;
  }

  public CharSequence getHomepage() {
    return homepage;
  }

  public void setHomepage(CharSequence homepage) {
    this.homepage = homepage;
  }

  public CharSequence getIntroduction() {
    return introduction;
  }

  public void setIntroduction(CharSequence introduction) {
    this.introduction = introduction;
  }

  public CharSequence getLat() {
    return lat;
  }

  public void setLat(CharSequence lat) {
    this.lat = lat;
  }

  public CharSequence getLng() {
    return lng;
  }

  public void setLng(CharSequence lng) {
    this.lng = lng;
  }

  public CharSequence getNightPrice() {
    return nightPrice;
  }

  public void setNightPrice(CharSequence nightPrice) {
    this.nightPrice = nightPrice;
  }

  public CharSequence getNote() {
    return note;
  }

  public void setNote(CharSequence note) {
    this.note = note;
  }

  public CharSequence getOnlineShop() {
    return onlineShop;
  }

  public void setOnlineShop(CharSequence onlineShop) {
    this.onlineShop = onlineShop;
  }

  public CharSequence getOpeningHours() {
    return openingHours;
  }

  public void setOpeningHours(CharSequence openingHours) {
    this.openingHours = openingHours;
  }

  public CharSequence getRecommendMenu() {
    return recommendMenu;
  }

  public void setRecommendMenu(CharSequence recommendMenu) {
    this.recommendMenu = recommendMenu;
  }

  public CharSequence getRecommendTime() {
    return recommendTime;
  }

  public void setRecommendTime(CharSequence recommendTime) {
    this.recommendTime = recommendTime;
  }

  public CharSequence getSeat() {
    return seat;
  }

  public void setSeat(CharSequence seat) {
    this.seat = seat;
  }

  public CharSequence getStation() {
    return station;
  }

  public void setStation(CharSequence station) {
    this.station = station;
  }

  public CharSequence getTel() {
    return tel;
  }

  public void setTel(CharSequence tel) {
    this.tel = tel;
  }
}
