/*
 * Renders a contribution as the contributor's name, a full-width space and the comment text,
 * making the name and the hashtags clickable. Each clickable span reports to the
 * OnCommentClickListener set through setOnCommentClickListener: the name reports the contributor's
 * user id, a hashtag reports its tag name.
 */
package jp.co.zennoro.cafesnap.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.Contribution;
import jp.co.zennoro.cafesnap.api.model.HashTag;

/**
 * 投稿コメント用のTextView。
 * ユーザー名とハッシュタグ文字列をクリック可能にし、クリック時にリスナーへ通知する。
 */
public class ContributionCommentTextView extends TextView {

	public interface OnCommentClickListener {
		/**
		 * コメント内のユーザー名クリック時にコールされる
		 * @param userId ユーザーID
		 */
		void onCommentClick(String userId);

		/**
		 * コメント内のハッシュタグ文字列クリック時にコールされる
		 * @param hashtag ハッシュタグ文字列
		 */
		void onHashtagClick(String hashtag);
	}

	private OnCommentClickListener commentClickListener;

	public ContributionCommentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setComment(final Contribution contribution) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// ユーザー名部分
		String userName = contribution.getContributor().getName();
		builder.append(userName);
		// The name span covers offsets 0 to the name length; clicks call commentClickListener
		// without a null check, so it has to be set before the text can be clicked.
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				commentClickListener.onCommentClick(contribution.getContributor().getUserId());
			}

			@Override
			public void updateDrawState(@NonNull TextPaint paint) {
				paint.setColor(ContextCompat.getColor(getContext(), R.color.gray_600));
				paint.setUnderlineText(false);
			}
		}, 0, contribution.getContributor().getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		//コメント部分
		String commentHead = "　" ;
		builder.append(commentHead);
		String comment = contribution.getComment();
		builder.append(comment);
		for (final HashTag hashTag : contribution.getHashTags()) {
			String keyword = "#" + hashTag.getName();
			// Pattern.quote makes tag names match literally, case-insensitively, and the tag must
			// be followed by whitespace or the end of the comment, so "#latte" does not match
			// inside "#lattes".
			Matcher m = Pattern.compile(Pattern.quote(keyword) + "(\\s|$)", Pattern.CASE_INSENSITIVE).matcher(comment);
			while (m.find()) {
				// Offsets move from the comment into the full text: name "Aki" with "#latte" found
				// at 5 in "good #latte" gives span 9 to 15.
				int position = m.start();
				// +1は全角スペース分
				int spanStart = position + contribution.getContributor().getName().length() + 1;
				// +1は「#」分
				int spanEnd = spanStart + hashTag.getName().length() + 1;

				ClickableSpan cs = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						commentClickListener.onHashtagClick(hashTag.getName());
					}


					@Override
					public void updateDrawState(@NonNull TextPaint paint) {
						paint.setColor(ContextCompat.getColor(getContext(), R.color.gray_600));
						paint.setUnderlineText(false);
					}
				};
				builder.setSpan(cs, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Only the first occurrence of each tag becomes clickable.
				break;
			}
		}

		super.setText(builder);
	}

	public void setOnCommentClickListener(OnCommentClickListener commentClickListener) {
		this.commentClickListener = commentClickListener;
	}
}
