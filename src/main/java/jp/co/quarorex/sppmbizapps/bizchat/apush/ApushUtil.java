package jp.co.quarorex.sppmbizapps.bizchat.apush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ApushUtil {


    private static final String PACKAGE_APUSH_AGENT = "quarorex.APush.Agent";

    /** Start polling service for APush
     * @param context
     * @param appId
     * @param customerId
     */
    public static void startAPushService(Context context, String appId, String customerId) {
        Intent intentApush = new Intent();
        intentApush.setClassName(PACKAGE_APUSH_AGENT, CLASS_APUSH_PPSC_SERVICE);
        intentApush.putExtra(KEY_EXTRA_SERVICE_ID, appId);   // App ID
        intentApush.putExtra(KEY_EXTRA_CUSTOMER_ID, customerId); // Customer ID
        intentApush.putExtra(KEY_EXTRA_PACKAGE, context.getPackageName()); // PackageName
        context.startService(intentApush);
    }

    /** Return Wether APush Agent is Installed
     * @param context
     * @return isInstalled
     */
    public static boolean isInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try{
            pm.getApplicationInfo(PACKAGE_APUSH_AGENT, PackageManager.GET_META_DATA);
            isInstalled = true;
        }catch (PackageManager.NameNotFoundException e){
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * APush POLLING Service
     */
    private static final String CLASS_APUSH_PPSC_SERVICE = PACKAGE_APUSH_AGENT+ ".PPSCService";


    /**
     * Key for Service ID
     */
    private static final String KEY_EXTRA_SERVICE_ID = "ServiceID";

    /**
     * Key for Customer ID
     */
    private static final String KEY_EXTRA_CUSTOMER_ID = "CustomerID";

    /**
     * Key for Package Name
     */
    private static final String KEY_EXTRA_PACKAGE = "Package";


}
