package com.calranor.dragonfireandroidplugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.calranor.dragonfireandroidplugin.DFMainActivity;

import java.util.ArrayList;

/**
 * Wrapper working with ANDroid Mobile Permissions.
 */
public class ANDMPermissions  {

    ////////////////////////////////////////////////// Public Interface

    /**
     * This class is a minimal interface to implement. Just like the Activity.onRquestPermissionsResult(...).
     */
    public interface Callback{
        /**
         * Function called if the permission is granted.
         */
        void onPermissionGranted(String permission);
        /**
         * Function called if the permission is denied.
         */
        void onPermissionDenied(String permission);
        /**
         * In case a rationale should be displayed to explain to the user why the permission should be accepted without making a request to the system.
         */
        void onPermissionShowRationale(String permission);
    }


    /**
     * @param permission A valid ANDroid.Manifests.Permission
     * @return If true, a rationale should be shown before requesting the permission.
     */
    public static boolean CanShowRequestRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity(),permission);
    }

    /**
     * @param permission A valid ANDroid.Manifests.Permission
     * @return If true, the permission is granted.
     */
    public static boolean IsPermissionGranted(String permission){
        if (permission.isEmpty() || context() == null)return false;
        return ActivityCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param permission A valid ANDroid.Manifests.Permission
     * @param ignoreShowRequestRationale If true the permissions will be called without checking if the rationale should be reminded.
     * @param callback To be notified about if the permission is granted or denied, or if the rationale should be reminded.
     */
    public static void RequestForPermission(String permission, boolean ignoreShowRequestRationale, final Callback callback){
        // An empty name or no current activity returns without calling the callback.
        if (permission.isEmpty() || context() == null) return;

        // An already granted permission calls back at once and makes no system request.
        if (IsPermissionGranted(permission)==true){
            callback.onPermissionGranted(permission);
            return;
        }

        // if shouldShowRequestRationale and ignoreShowRequestRationale == false
        if (ignoreShowRequestRationale == false && CanShowRequestRationale(permission)==true){
            callback.onPermissionShowRationale(permission);
            return;
        }

        if (permissionRequests==null)permissionRequests = new ArrayList<>();
        // The request code is the current list size. With 2 pending entries, the next new one gets
        // code 2. Codes restart at 0 once the list empties, so matching also checks the permission
        // name.
        RequestForPermissionWithPermissionRequest(new PermissionRequest(permissionRequests.size(),permission,callback));
    }

    ////////////////////////////////////////////////// Private Implementation

    private static final String TAG = "ANDMPermissions";
    private static class PermissionRequest{
        int requestCode;
        String permission;
        Callback callback;
        PermissionRequest(int requestCode,String permission, Callback callback){
            this.requestCode=requestCode;
            this.permission=permission;
            this.callback=callback;
        }
        /**
         * Notify the callback that the permission request has completed with success or not.
         * @param permission Name of the permission
         * @param requestCode ANDRoid permission request code. Used to identify unique calls.
         * @param isGranted If the permission is granted or not.
         * @return If true, it has been processes, false otherwise.
         */
        boolean SendPermissionCompleted(String permission,int requestCode,boolean isGranted){
            // An entry matches a result only if both the permission name and the request code are
            // equal.
            if (this.permission.equals(permission)==false || this.requestCode != requestCode)return false;
            // An entry with no callback is not consumed and stays pending.
            if (callback==null)return false;
            if (isGranted == true)callback.onPermissionGranted(permission);
            else callback.onPermissionDenied(permission);
            return true;
        }
    }
    // remember all pending permission requests
    private static ArrayList<PermissionRequest> permissionRequests;

    /**
     * Sub function called to ensure that the permission data is correctly updated.
     * @param permissionRequest data about the permission
     */
    private static void RequestForPermissionWithPermissionRequest(final PermissionRequest permissionRequest)
    {
        // remember the data for a later call
        boolean permissionFound = false;
        for (int i = 0 ; i < permissionRequests.size() ; i++){
            // There is at most one entry per permission. A repeat request overwrites the callback
            // and code, so the earlier callback is never notified.
            if (permissionRequests.get(i).permission.equals(permissionRequest.permission)){
                permissionRequests.get(i).callback = permissionRequest.callback;
                permissionRequests.get(i).requestCode = permissionRequest.requestCode;
                permissionFound = true;
                break;
            }
        }
        if (permissionFound == false){ // add the permission in the Array if was not already present inside it
            permissionRequests.add(permissionRequest);
        }

        // The outcome arrives later through onRequestPermissionsResult, not from this call.
        ActivityCompat.requestPermissions(activity(),new String[]{permissionRequest.permission},permissionRequest.requestCode);
    }

    private static Activity activity(){return DFMainActivity.GetCurrentActivity();}
    private static Context context(){return DFMainActivity.GetCurrentActivity();}


    /**
     * Results that match no pending entry by code and name are dropped.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (permissionRequests!=null){
            //check which permissions were requested
            // reverse loop as permissionRequests can be modified inside the loop
            for (int i=permissionRequests.size()-1; i>=0; i--){
                // grantResults is read at the same index as permissions, so both arrays must be
                // the same length.
                for (int i2  =0; i2<permissions.length; i2++){
                    String permission = permissions[i2];
                    int grantResult = grantResults[i2];
                    boolean isGranted = grantResult == android.content.pm.PackageManager.PERMISSION_GRANTED;

                    boolean result = permissionRequests.get(i).SendPermissionCompleted(permission,requestCode,isGranted);
                    if (result == true){
                        // Each entry is notified and removed at most once. Walking the list
                        // backwards keeps the indexes of unvisited entries valid after a removal.
                        permissionRequests.remove(i);
                        break; // if a permission as been processed, stop as the foreach item has been deleted so the structure of permissions has changed
                    }
                }
            }
            // Setting the list to null lets RequestForPermission recreate it on the next request.
            if (permissionRequests.size()==0)permissionRequests = null;
        }
    }
}
