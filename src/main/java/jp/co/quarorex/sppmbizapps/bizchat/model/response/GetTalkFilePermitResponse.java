/*
 * Holds the TalkFilePermit telling whether files are permitted in a talk; the getter and setter
 * pass the value through unchanged.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkFilePermit;

public class GetTalkFilePermitResponse {

    private TalkFilePermit TalkFilePermit;

    public TalkFilePermit getTalkFilePermit() {
        return TalkFilePermit;
    }

    public void setTalkFilePermit(TalkFilePermit filePermit) {
        TalkFilePermit = filePermit;
    }
}
