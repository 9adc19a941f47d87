package com.calranor.dragonfireandroidplugin.storage;

import android.Manifest;
import android.content.pm.PackageManager;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

/**
 * Storage status reaches Unity only as "enabled", "disabled" or "neveraskmeagain" under the
 * STORAGE tag, and only for WRITE_EXTERNAL_STORAGE.
 */
@Deprecated
public class Permissions {
    private final int REQUEST_GENERIC_PERMISSION = 1;

    /**
     * This function is passed a number of parameters which you should check against the requestCode of those that you passed in initially.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        LogUtil.PrintVerbose("Permissions","onRequestPermissionsResult :"+requestCode);
        // requestPermission always uses code 1, so only its requests are handled here. Results
        // with any other code are ignored.
        if (requestCode == REQUEST_GENERIC_PERMISSION){
            //check which permissions were requested
            for (int i= 0; i < permissions.length; i++){
                // if the permission  is granted , it will be included in grantResults  with a value of PackageManager.PERMISSION_GRANTED
                // if the user checked the "Never Ask Again"  option at any point during the request for permissions, shouldShowRequestPermissionRationale will be FALSE and onRequestPermissionsResult will now get PERMISSION_DENIED
                if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    // An empty grantResults skips this branch and goes to the denied branch below.
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE,"enabled");
                }
                else {
                    LogUtil.PrintVerbose("Permissions","onRequestPermissionsResult denied");
                    // A denial of any other permission is only logged and sends nothing to Unity.
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        LogUtil.PrintVerbose("Permissions","onRequestPermissionsResult denied +WRITE_EXTERNAL_STORAGE");
                        // The user denied or dismissed the permissions dialog.
                        // check if the user selected the “Never Ask Again”.
                        // returns true if the user has previously denied the request, and returns false if a user has denied a permission and selected the Never Ask Again option in the permission request dialog, or if a device policy prohibits the permission.
                        if(!DFMainActivity.GetCurrentActivity().shouldShowRequestPermissionRationale(permissions[i])){
                            UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE,"neveraskmeagain");
                        }
                        else UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE,"disabled");
                    }
                }
            }
        }
    }
    public void  requestPermission(String permission){
        LogUtil.PrintVerbose("Permissions","Requested permission "+permission);
        LogUtil.PrintVerbose("Permissions","DFMainActivity.GetCurrentActivity() null ? "+(DFMainActivity.GetCurrentActivity()==null));
        // A denied permission always opens the system request, whose answer comes back through
        // onRequestPermissionsResult. An already granted one makes no request.
        if (DFMainActivity.GetCurrentActivity().checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED){
            // API 23+ - fetch permission every time
            DFMainActivity.GetCurrentActivity().requestPermissions(new String[]{permission},REQUEST_GENERIC_PERMISSION);
        }
        else{
            // permission is already granted - return status back to unity
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // Other permissions that are already granted get no reply at all.
                UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE,"enabled");
            }
        }
    }
}
