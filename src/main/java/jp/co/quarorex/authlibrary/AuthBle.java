/*
 * Signs in when a paired Bluetooth LE device on the presenter's address list is near. authReady
 * needs API 18 or above, an enabled adapter and a non-empty list, and it must succeed before
 * startAuth, which uses the adapter and list it stores. startAuth polls on a Timer thread every 5
 * seconds, opening a GATT connection to each listed bonded device and reading its signal strength.
 * The first reading of -80 or stronger reports the address on the UI thread and ends polling.
 * mGattList is shared between the timer thread and stopAuth under its own lock.
 */
package jp.co.quarorex.authlibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthBle implements AuthChoices {

    private Activity mActivity;

    private AuthPresenter mPresenter;

    private AuthListener mListener;

    private Timer mTimer;

    private List<String> mBleAddrList;

    private BluetoothAdapter mBluetoothAdapter;

    /** Set once the running start has signed in or stopped: no later reading of it signs in. */
    private AtomicBoolean mSignedIn;

    /** The GATT connections of the last poll, closed at the next poll and at stopAuth. */
    private final List<BluetoothGatt> mGattList = new ArrayList<>();

    public AuthBle(Activity activity, AuthPresenter presenter) {
        mActivity = activity;
        // The host activity must implement AuthListener; any other activity fails this cast.
        mListener = (AuthListener) activity;
        mPresenter = presenter;
    }

    @Override
    public boolean authReady() {
        boolean ready = false;
        // The BluetoothManager and GATT calls used here need API 18 or above; on older devices
        // this method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    mBleAddrList = mPresenter.getBleAddressList();
                    if (mBleAddrList != null && !mBleAddrList.isEmpty()) {
                        ready = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After any failure the adapter is cleared and the method reports not ready.
                mBluetoothAdapter = null;
            }
        }
        return ready;
    }

    @Override
    public void startAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The set of bonded devices is taken once per start, so devices paired later are not
            // polled until the next startAuth.
            final Set<BluetoothDevice> pairingDevises = mBluetoothAdapter.getBondedDevices();
            // Only the first close-enough reading of this start signs in, and none once it has
            // stopped.
            final AtomicBoolean signedIn = mSignedIn = new AtomicBoolean();
            // A new Timer is created on each start, because a cancelled Timer cannot schedule
            // again.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mGattList) {
                    // A poll that began as stopAuth ran opens no connection.
                    if (signedIn.get()) return;
                    // Closes the previous poll's connections before opening new ones, so at most
                    // one poll's connections stay open.
                    closeGatt();
                    for (final BluetoothDevice device : pairingDevises) {
                        // Addresses must match a list entry exactly as strings.
                        if (mBleAddrList.indexOf(device.getAddress()) >= 0) {
                            mGattList.add(device.connectGatt(mActivity, true, new BluetoothGattCallback() {
                                @Override
                                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                    super.onConnectionStateChange(gatt, status, newState);
                                    if (newState == BluetoothProfile.STATE_CONNECTED
                                            || newState == BluetoothProfile.STATE_CONNECTING) {
                                        // A reading is requested on connecting as well as on
                                        // connected, and its result arrives in onReadRemoteRssi.
                                        gatt.readRemoteRssi();
                                    }
                                }

                                @Override
                                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                                    super.onReadRemoteRssi(gatt, rssi, status);
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        // Authenticate only when the paired device is close enough
                                        if (rssi >= -80 && signedIn.compareAndSet(false, true)) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mListener.onAuthBle(device.getAddress());
                                                }
                                            });
                                            // Only stops further polls; the connections stay open
                                            // until stopAuth closes them.
                                            mTimer.cancel();
                                        }
                                    }
                                }
                            }));
                        }
                    }
                    }
                }

            }, 0L, 5000L);
        }
    }

    @Override
    public void stopAuth() {
        // This expects startAuth to have run on API 18 or above, because mTimer and mSignedIn are
        // only set there.
        mTimer.cancel();
        // The flag is set before taking the lock, so a poll waiting on the lock returns without
        // connecting.
        mSignedIn.set(true);
        synchronized (mGattList) {
            closeGatt();
        }
    }

    /** Closes the last poll's connections. */
    private void closeGatt() {
        // Callers hold the mGattList lock; null entries are skipped.
        for (BluetoothGatt gatt : mGattList) {
            if (gatt != null) {
                gatt.close();
            }
        }
        mGattList.clear();
    }

}
