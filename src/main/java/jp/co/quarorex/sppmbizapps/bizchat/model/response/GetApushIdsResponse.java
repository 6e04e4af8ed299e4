/*
 * Read-only holder of the two ids from the APush ID lookup. Nothing here assigns them, so both
 * stay null until a deserializer fills the fields.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

/**
 * APush ID取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetApushIdsResponse {
    private String apush_app_id;
    private String customer_id;

    public String getApush_app_id() {
        return apush_app_id;
    }

    public String getCustomer_id() {
        return customer_id;
    }
}
