/*
 * Bridges Android runtime permissions and a few system actions to a Unity game. RequestPermission
 * attaches a headless PermissionFragment carrying the requested names. When that fragment starts
 * it asks the system for them, and the result callback reports each one back to the Unity object
 * "Controller" as a "name|true" or "name|false" message. CheckPermission answers synchronously,
 * GotoApplicationSettings opens this app's system settings page, and CopyFile copies a file into
 * the public Movies directory, all through UnityPlayer.currentActivity.
 */
package com.evtetec.forcevision.permissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Permissions {

    public static class PermissionFragment extends Fragment {


        /**
         * Set by RequestPermission before the fragment is committed; onStart reads it.
         */
        public String[] permissions;


        /**
         * Copies the names into a list and requests them only when at least one is present, so a
         * null or empty array sends no request.
         */
        public void onStart() {
            super.onStart();

            if (permissions != null)
            {
                List<String> actPermissions = new ArrayList<String>();
                for (int i = 0; i < permissions.length; i++)
                {
                    actPermissions.add(permissions[i]);
                }
                
                if (actPermissions.size() > 0)
                {
                    // 12124 tags the request; onRequestPermissionsResult reports only results
                    // carrying this code.
                    requestPermissions(actPermissions.toArray(new String[0]), 12124); 
                }
            }
        }

        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            Log.i("Unity", "onRequestPermissionsResult");

            switch (requestCode) {
                case 12124: {
                    // grantResults and permissions line up by index; a cancelled request can
                    // deliver empty arrays, in which case no message is sent.
                    for( int i = 0; i < grantResults.length; i++ )
                    {
                        Log.i( "Unity", "Checking: " + permissions[ i ] );
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            Log.i("Unity", "granted");
                            // Example: a granted camera permission sends
                            // "android.permission.CAMERA|true" to
                            // Controller.OnRequestPermissionsResult.
                            UnityPlayer.UnitySendMessage("Controller", "OnRequestPermissionsResult", permissions[i] + "|true");
                        }
                        else
                        {
                            Log.i("Unity", "denied");
                            UnityPlayer.UnitySendMessage("Controller", "OnRequestPermissionsResult", permissions[i] + "|false");
                        }
                    }
                }
            }
        }


    }
    public static void GotoApplicationSettings()
    {
        // Starting the activity is posted to the UI thread, so this can be called from Unity's own
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run()
            {
                if( UnityPlayer.currentActivity != null )
                {
                    Intent intent = new Intent();

                    intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    // A package: URI selects this app's details page rather than the general
                    // settings list.
                    intent.setData( Uri.parse( "package:" + UnityPlayer.currentActivity.getPackageName() ) );
                    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back
                    // stack and the recents list once the user leaves it.
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                    intent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );


                    UnityPlayer.currentActivity.startActivity( intent );
                }
            }
        });
    }

    public static void RequestPermission(final String[] permissions)
    {
        // An empty array throws here, before any fragment is added.
        Log.i( "Unity", "permission0 = " + permissions[0] );

        FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();

        // Create a headless fragment that requests the permissions when started.
        PermissionFragment permFrag = new PermissionFragment();
        permFrag.permissions = permissions;

        FragmentTransaction transaction = fm.beginTransaction();
        // Container id 0 adds the fragment without a view, so it exists only to receive the
        // permission callbacks.
        transaction.add(0, permFrag);
        transaction.commit();
    }

    /**
     * Returns true only when every name is granted, stopping at the first that isn't; an empty
     * array returns true.
     */
    public static boolean CheckPermission(String[] permissions)
    {
        boolean result = true;
        for(int i=0; i<permissions.length; i++)
        {
            if(UnityPlayer.currentActivity.checkCallingOrSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED)
            {
                result = true;
            }
            else
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Copies filesTemp into the public Movies directory as randomFileName. A failure is logged,
     * not returned, so the caller gets no failure signal.
     */
    public static void CopyFile(String filesTemp, String randomFileName)
    {
        try {
            File externalStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

            File copy = new File(externalStoragePath,randomFileName);
            // If a file of that name already exists this does nothing, and the output stream below
            // then overwrites it from the start.
            copy.createNewFile();

            File sourceFile =
                    new File(filesTemp);

            // The files are closed even when a read or write fails; closing the buffered stream
            // flushes the last partial buffer to the file.
            try (FileInputStream is = new FileInputStream(sourceFile);
                 BufferedInputStream bis = new BufferedInputStream(is);
                 FileOutputStream fos = new FileOutputStream(copy);
                 BufferedOutputStream bos = new BufferedOutputStream(fos))
            {
                int bytesRead;

                byte[] buffer = new byte[4096];
                // Reads up to 1024 bytes per pass and writes exactly the count read, so the last
                // short read adds no extra bytes.
                while( (bytesRead = bis.read( buffer, 0, 1024 )) != -1 )
                {
                    bos.write( buffer, 0, bytesRead );
                }
            }

        }
        catch(Exception e)
        {
            Log.e("Unity", "CopyFile failed", e);
        }
    }
}
