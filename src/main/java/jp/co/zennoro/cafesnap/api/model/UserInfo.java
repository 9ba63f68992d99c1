/*
 * Holds a user's profile fields behind plain getters and setters and does no parsing of its own.
 * AwardWinner, FavoriteUserInfo, UserSummary and UserListResponse fill it from JSON. Fields that
 * are never set keep Java defaults: null for the strings and contributions, 0 for status and
 * favoriteId. Because it is Serializable, the Contribution list it holds is serialized with it,
 * and Contribution implements Serializable.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.zennoro.cafesnap.util.StringUtils;

public class UserInfo implements Serializable {

	private String userId;
	private String nickname;
	private String area;
	private String name;
	private String userImage;
	private int status;
	/**
	 * contributions stays null until setContributions is called, so callers must check for null
	 * rather than expect an empty list.
	 */
	private ArrayList<Contribution> contributions;
	private String awardTitle;
	private int favoriteId;

	public String getArea() {
		return area;
	}

	public ArrayList<Contribution> getContributions() {
		return contributions;
	}

	public String getUserImage() {
		return userImage;
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
	}

	public int getFavoriteId() {
		return favoriteId;
	}

	public int getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The result comes from StringUtils.isDisplayableAwardTitle applied to the award title. That title is
	 * null unless setAwardTitle was called, which AwardWinner does.
	 */
	public boolean hasAwardTitle() {
		return StringUtils.isDisplayableAwardTitle(awardTitle);
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setAwardTitle(String awardTitle) {
		this.awardTitle = awardTitle;
	}

	public void setContributions(ArrayList<Contribution> contributions) {
		this.contributions = contributions;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public void setPlaceholder(String placeholder) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setFavoriteId(int favoriteId) {
		this.favoriteId = favoriteId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
