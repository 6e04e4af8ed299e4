package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;

/**
 * コメント投稿APIで使用するレスポンス情報のモデルクラス
 */
public class SendCommentResponse {
    private CommentInfo Comment;

    public CommentInfo getComment() {
        return Comment;
    }

    public void setComment(CommentInfo comment) {
        Comment = comment;
    }
}
