/*
 * Holds one comment on a cafe. It is built either from a JSON object, where id, comment and time
 * are required, or directly from values through the second constructor.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CafeComment implements Serializable {

	private int id;
	private String comment;
	private String time;
	private Contributor commentedUserInfo;

	public CafeComment(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.comment = json.getString("comment");
		this.time = json.getString("time");
		// When commentedUserInfo is absent, the commenter stays null, so callers of
		// getCommentedUserInfo must check for null.
		if (json.has("commentedUserInfo")) {
			this.commentedUserInfo = new Contributor(json.getJSONObject("commentedUserInfo"));
		}
	}

	public CafeComment(int id, String comment, String time, Contributor commentedUser) {
		super();
		this.id = id;
		this.comment = comment;
		this.time = time;
		this.commentedUserInfo = commentedUser;
	}

	public String getComment() {
		return comment;
	}

	public Contributor getCommentedUserInfo() {
		return commentedUserInfo;
	}

	public int getId() {
		return id;
	}

	public String getTime() {
		return time;
	}

}
