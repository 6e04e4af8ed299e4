/*
 * Posts the bt_addr and bt_manu values through PostUnregistBtDevice in the background and hands
 * back that call's PostResult; the values come from the three-argument constructor and become post
 * parameters only when non-empty.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostUnregistBtDevice;

public class PostUnregistBtDeviceLoader extends PostTaskLoader {

    private String bt_addr;
	private String bt_manu;

    /**
     * With this constructor both fields stay null, so the post is built with no parameters.
     */
    public PostUnregistBtDeviceLoader(Context context) {
        super(context);
    }

    public PostUnregistBtDeviceLoader(Context context, String bt_addr, String bt_manu) {
        super(context);
        this.bt_addr = bt_addr;
        this.bt_manu = bt_manu;
    }

    @Override
    public PostResult loadInBackground() {
		// Stays null if building the request throws UnsupportedEncodingException, so callers must
		// handle a null result.
		PostResult result = null;

        try {
        	PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
        	// Null or empty values are left out instead of being sent as empty keys, so either key
        	// may be absent from the request.
        	if (!TextUtils.isEmpty(bt_addr)) {
        		builder.put("bt_addr", bt_addr);

        	}
        	if (!TextUtils.isEmpty(bt_manu)) {
        		builder.put("bt_manu", bt_manu);

        	}
			PostParameter param = new PostParameter(builder);
			PostUnregistBtDevice con = new PostUnregistBtDevice(getContext(), param);
			result = con.post();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
    }
}
