/*
 * Holds a single CommentInfo, not a list, for the comment list result, using a plain getter and
 * setter pair.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;

/**
 * コメント一覧取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetCommentListResponse {
    private CommentInfo Comment;

    public CommentInfo getComment() {
        return Comment;
    }

    public void setComment(CommentInfo Comment) {
        this.Comment = Comment;
    }
}
