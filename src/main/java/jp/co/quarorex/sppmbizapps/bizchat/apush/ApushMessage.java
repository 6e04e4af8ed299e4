/*
 * Gson model for a push message body, holding only its "bizchat" payload string.
 */
package jp.co.quarorex.sppmbizapps.bizchat.apush;

/**
 * APush Message Model
 */
public class ApushMessage {
    private String bizchat;

    public String getBizchat(){
        return this.bizchat;
    }

    public void setBizchat(String bizchat){
        this.bizchat = bizchat;
    }
}
