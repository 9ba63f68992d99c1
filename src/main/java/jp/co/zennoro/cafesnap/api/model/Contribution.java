/*
 * Holds one photo contribution to a cafe. It is either parsed from a JSON object or created empty
 * and filled through setters, as UserListResponse does with just an id and an image. In the JSON
 * form, contributionID, cafeID, cafeName and image are required and throw JSONException when
 * absent. The other keys are optional: missing ones leave ints at 0, comment, contributor and time
 * null, and hashTags empty. After loading, setters can change the like count, like status and
 * comment.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.zennoro.cafesnap.util.DateParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Contribution implements Serializable {

	private int contributionId;
	private List<HashTag> hashTags = new ArrayList<HashTag>();
	private String image;
	private int cafeId;
	private String cafeName;
	private Date time;
	private int minutes;
	private int likeCount;
	private String comment;
	private int commentCount;
	private Contributor contributor;
	private int likeId;
	private int likeStatus;

	public Contribution(JSONObject json) throws JSONException {
		contributionId = json.getInt("contributionID");
		cafeId = json.getInt("cafeID");
		cafeName = json.getString("cafeName");
		image = json.getString("image");
		// areaName, regionName and genre are read but not stored
		if (json.has("areaName")) {
			json.getString("areaName");
		}
		if (json.has("regionName")) {
			json.getString("regionName");
		}
		if (json.has("genre")) {
			json.getString("genre");
		}
		if (json.has("likeCount")) {
			likeCount = json.getInt("likeCount");
		}
		if (json.has("likeStatus")) {
			likeStatus = json.getInt("likeStatus");
		}
		if (json.has("contributor")) {
			contributor = new Contributor(json.getJSONObject("contributor"));
		}
		if (json.has("comment")) {
			comment = json.getString("comment");
		}
		if (json.has("time")) {
			// time is parsed with the pattern yyyy-MM-dd HH:mm, meaning year, month and day
			// followed by hours and minutes with no seconds. What a non-matching string yields
			// depends on DateParser.
			time = DateParser.parseDate("yyyy-MM-dd HH:mm", json.getString("time"));
		}
		if (json.has("minutes")) {
			minutes = json.getInt("minutes");
		}
		if (json.has("likeID")) {
			likeId = json.getInt("likeID");
		}

		// Each hashTags entry becomes a HashTag, appended in array order to the list created when
		// the field was initialised.
		if (json.has("hashTags")) {
			JSONArray array = json.getJSONArray("hashTags");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				HashTag ht = new HashTag(obj);
				hashTags.add(ht);
			}
		}
		if (json.has("commentCount")) {
			commentCount = json.getInt("commentCount");
		}
	}

	/**
	 * The empty constructor leaves every int at 0, the strings and time null, and hashTags an
	 * empty list, so callers must set whatever they later read.
	 */
	public Contribution() {
	}

	public int getCafeId() {
		return cafeId;
	}

	public String getCafeName() {
		return cafeName;
	}

	public String getComment() {
		return comment;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getContributionId() {
		return contributionId;
	}

	public Contributor getContributor() {
		return contributor;
	}

	public List<HashTag> getHashTags() {
		return hashTags;
	}

	public String getImage() {
		return image;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getLikeId() {
		return likeId;
	}

	public int getLikeStatus() {
		return likeStatus;
	}

	public int getMinutes() {
		return minutes;
	}

	public Date getTime() {
		return time;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setContributionId(int id) {
		this.contributionId = id;
	}

	/**
	 * The given list is stored by reference, so later changes made through the caller's reference
	 * show up here. Passing null makes getHashTags return null.
	 */
	public void setHashTags(List<HashTag> hashTags) {
		this.hashTags = hashTags;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public void setLikeStatus(int status) {
		this.likeStatus = status;
	}

}
