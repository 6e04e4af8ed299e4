package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;

/**
 * スタンプ送信APIで使用するレスポンス情報のモデルクラス
 */
public class SendStampResponse {
    private CommentInfo Comment;

    public CommentInfo getComment() {
        return Comment;
    }

    public void setComment(CommentInfo comment) {
        Comment = comment;
    }
}
