/*
 * Asks the user for fine location access on Android 6.0 and later, then reacts to the answer. A
 * grant starts GPS updates through GPSLocationFinder, and a refusal sends an empty COUNTRY message
 * to Unity. The pending list is filled from the permission check only on the first call. Later
 * calls re-request only what the result callback queued again.
 */
package com.calranor.dragonfireandroidplugin.location;

import android.content.pm.PackageManager;
import android.os.Build;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ANDMPermissions {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION = 0;

    private List<String> m_AndroidMPermission = new ArrayList<>();
    /**
     * Holds the permissions waiting to be requested; it is cleared right after each request so the
     * result callback can refill it.
     */
    private List<String> m_NonGrantedPermission = new ArrayList<>();

    void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // True only on the first call, because the list is never emptied, so later calls skip
            // the permission check.
            if (m_AndroidMPermission.isEmpty()) {
                m_AndroidMPermission.add("android.permission.ACCESS_FINE_LOCATION");
                for (int i = 0; i < m_AndroidMPermission.size(); i++) {
                    if (DFMainActivity.GetCurrentActivity().checkSelfPermission(m_AndroidMPermission.get(i)) != PackageManager.PERMISSION_GRANTED) {
                        m_NonGrantedPermission.add(m_AndroidMPermission.get(i));
                    }
                }
            }

            if (!m_NonGrantedPermission.isEmpty()) {
                DFMainActivity.GetCurrentActivity().requestPermissions(m_NonGrantedPermission.toArray(new String[m_NonGrantedPermission.size()]), REQUEST_PERMISSION);
                m_NonGrantedPermission.clear();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int grantedPermission = 0;
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                for (int i = 0; i < permissions.length; i++) {
                    // An empty grantResults array, as from an interrupted request, sends every
                    // entry to the refusal branch.
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION")) {
                            GPSLocationFinder m_gpsLocationFinder = new GPSLocationFinder();
                            m_gpsLocationFinder.startLocationUpdates();
                        }
                        grantedPermission++;
                    } else {
                        if(permissions[i].equals("android.permission.ACCESS_FINE_LOCATION")) {
                            UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.COUNTRY, "");
                        }
                        // Only refusals the system would still explain are queued for another
                        // request; the others are dropped.
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DFMainActivity.GetCurrentActivity().shouldShowRequestPermissionRationale(permissions[i])) {
                            m_NonGrantedPermission.add(permissions[i]);
                        }
                    }
                    // After the last result, ask again for the permissions that were not granted
                    if (i == permissions.length - 1 && grantedPermission < permissions.length ) {
                        // With one permission refused and queued, this re-requests it; if nothing
                        // was queued, requestPermission does nothing.
                        requestPermission();
                    }
                }
                break;
            }
        }
    }
}
