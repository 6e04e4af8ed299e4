// Stands in for Google App Indexing's API token (the chat screen only adds it to a client).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public class AppIndex {
    public static final Api API = new Api();
}
