/*
 * Holds the one CommentInfo returned for a comment's details; nothing is checked, and the field is
 * null until set.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;

/**
 * コメント詳細取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetCommentDetailResponse {
    private CommentInfo Comment;

    public CommentInfo getComment() {
        return Comment;
    }

    public void setComment(CommentInfo Comment) {
        this.Comment = Comment;
    }
}
