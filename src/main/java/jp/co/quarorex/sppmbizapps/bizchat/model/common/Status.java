/*
 * Immutable pair of a server response code and message, both strings fixed by the constructor.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

/**
 * サーバー応答のステータス（コードとメッセージ）
 */
public class Status {

    private String code;
    private String message;

    public Status(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
