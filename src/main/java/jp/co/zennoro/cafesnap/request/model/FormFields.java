package jp.co.zennoro.cafesnap.request.model;

import java.io.Serializable;

/**
 * Holds form text. Every field starts null, and setters accept any value, null included, without
 * checks. Because the fields are CharSequence, Java serialization works only if each stored value
 * is itself Serializable. A String works; a CharSequence type that is not Serializable makes
 * writeObject throw NotSerializableException. Setters keep the given reference, so a mutable
 * CharSequence later changed by its owner changes here too.
 */
public class FormFields implements Serializable {

  private CharSequence title;
  private CharSequence subtitle;
  private CharSequence description;
  private CharSequence name;
  private CharSequence address;
  private CharSequence areaName;
  private CharSequence tel;
  private CharSequence shopUrl;
  private CharSequence category;
  private CharSequence imageUrl;
  private CharSequence nickname;
  private CharSequence comment;
  private CharSequence message;
  private CharSequence hashTag;
  private CharSequence createdAt;
  private CharSequence updatedAt;
  private CharSequence genre;
  private CharSequence status;
  private CharSequence keyword;
  private CharSequence sortOrder;
  private CharSequence memo;
  private CharSequence code;

  /**
   * Getters return the stored reference as is, and a field never set returns null.
   */
  public CharSequence getTitle() {
    return title;
  }

  public void setTitle(CharSequence title) {
    this.title = title;
  }

  public CharSequence getSubtitle() {
    return subtitle;
  }

  public void setSubtitle(CharSequence subtitle) {
    this.subtitle = subtitle;
  }

  public CharSequence getDescription() {
    return description;
  }

  public void setDescription(CharSequence description) {
    this.description = description;
  }

  public CharSequence getName() {
    return name;
  }

  public void setName(CharSequence name) {
    this.name = name;
  }

  public CharSequence getAddress() {
    return address;
  }

  public void setAddress(CharSequence address) {
    this.address = address;
  }

  public CharSequence getAreaName() {
    return areaName;
  }

  public void setAreaName(CharSequence areaName) {
    this.areaName = areaName;
  }

  public CharSequence getTel() {
    return tel;
  }

  public void setTel(CharSequence tel) {
    this.tel = tel;
  }

  public CharSequence getShopUrl() {
    return shopUrl;
  }

  public void setShopUrl(CharSequence shopUrl) {
    this.shopUrl = shopUrl;
  }

  public CharSequence getCategory() {
    return category;
  }

  public void setCategory(CharSequence category) {
    this.category = category;
  }

  public CharSequence getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(CharSequence imageUrl) {
    this.imageUrl = imageUrl;
  }

  public CharSequence getNickname() {
    return nickname;
  }

  public void setNickname(CharSequence nickname) {
    this.nickname = nickname;
  }

  public CharSequence getComment() {
    return comment;
  }

  public void setComment(CharSequence comment) {
    this.comment = comment;
  }

  public CharSequence getMessage() {
    return message;
  }

  public void setMessage(CharSequence message) {
    this.message = message;
  }

  public CharSequence getHashTag() {
    return hashTag;
  }

  public void setHashTag(CharSequence hashTag) {
    this.hashTag = hashTag;
  }

  public CharSequence getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(CharSequence createdAt) {
    this.createdAt = createdAt;
  }

  public CharSequence getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(CharSequence updatedAt) {
    this.updatedAt = updatedAt;
  }

  public CharSequence getGenre() {
    return genre;
  }

  public void setGenre(CharSequence genre) {
    this.genre = genre;
  }

  public CharSequence getStatus() {
    return status;
  }

  public void setStatus(CharSequence status) {
    this.status = status;
  }

  public CharSequence getKeyword() {
    return keyword;
  }

  public void setKeyword(CharSequence keyword) {
    this.keyword = keyword;
  }

  public CharSequence getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(CharSequence sortOrder) {
    this.sortOrder = sortOrder;
  }

  public CharSequence getMemo() {
    return memo;
  }

  public void setMemo(CharSequence memo) {
    this.memo = memo;
  }

  public CharSequence getCode() {
    return code;
  }

  public void setCode(CharSequence code) {
    this.code = code;
  }
}
