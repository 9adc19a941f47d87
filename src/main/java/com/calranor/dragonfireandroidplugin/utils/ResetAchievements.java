/*
 * Resets the signed-in player's Play Games achievements through the Games management REST
 * endpoint. Instance() returns the shared object, and resetAchievements() builds a GoogleApiClient
 * on first use and connects it. onConnected reads the account name and starts ResetterTask, which
 * fetches an OAuth token for that account on a background thread and POSTs to the reset URL. Every
 * ending, whether success, HTTP error, exception, connection failure or suspension, calls
 * StopAndDestroy. That disconnects the client and clears the singleton, so each attempt is
 * one-shot and the next Instance() call builds a fresh object.
 */
package com.calranor.dragonfireandroidplugin.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.calranor.dragonfireandroidplugin.DFMainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResetAchievements implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private GoogleApiClient mGoogleApiClient = null;
	private static ResetAchievements instance = null;
	
	public static ResetAchievements Instance()
	{
		if( ResetAchievements.instance == null )
		{
			ResetAchievements.instance = new ResetAchievements();
		}
		
		return ResetAchievements.instance;
	}
	
	/**
	 * The null checks make a second call after teardown do nothing.
	 */
	public static void StopAndDestroy()
	{
		if( ResetAchievements.instance != null )
		{
			if( ResetAchievements.instance.mGoogleApiClient != null )
			{
				ResetAchievements.instance.mGoogleApiClient.disconnect();
			}
			
			// Clearing the client means a caller still holding the old object gets a new client
			// built on its next resetAchievements call.
			ResetAchievements.instance.mGoogleApiClient = null;
		}
		
		ResetAchievements.instance = null;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
		// A failed connection ends the attempt; no resolution or retry is tried.
		ResetAchievements.StopAndDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
    	String accountName = "";
    	
    	try
    	{
    		// This call needs a connected client, which is why it runs only here in onConnected.
    		accountName = Games.getCurrentAccountName( mGoogleApiClient );
    	}
    	catch( Exception e )
    	{
    		// With no account there is no token to ask for: the attempt ends here.
    		UnityMessageUtils.SendExceptionCaughtToUnity( "NA_ResetAchievements", e.getMessage(), e.getStackTrace() );
    		ResetAchievements.StopAndDestroy();
    		return;
    	}
    	
    	LogUtil.PrintVerbose( getClass().getSimpleName(), "Reset achievements onConnected " );
    	
        // GoogleAuthUtil.getToken expects the scope in the form "oauth2:" followed by the scope
        // URL.
        String SCOPE = "oauth2:https://www.googleapis.com/auth/games";
        
        ResetterTask resetTask = new ResetterTask( DFMainActivity.GetCurrentActivity(), accountName, SCOPE );
        // The token fetch blocks, and GoogleAuthUtil refuses to run on the main thread, so the
        // work goes to AsyncTask's background thread.
        resetTask.execute( (Void)null );
    }

    @Override
    public void onConnectionSuspended( int cause )
    {
    	ResetAchievements.StopAndDestroy();
    }

    public void resetAchievements() 
    {
        // While the instance lives, repeated calls reuse the same client and just connect again.
        if( mGoogleApiClient == null )
        {
            mGoogleApiClient = new GoogleApiClient.Builder( DFMainActivity.GetCurrentActivity() ).addConnectionCallbacks( this ).addOnConnectionFailedListener( this ).addApi( Games.API ).build();
        }
        
        mGoogleApiClient.connect();
    }

    /**
     * It is a non-static inner class so doInBackground can reach the outer instance's
     * mGoogleApiClient.
     */
    private class ResetterTask extends AsyncTask<Void, Void, Void> 
    {
        String mAccountName; 
        String mScope; 
        Context mContext; 

        public ResetterTask(Context context, String accountName, String scope) 
        {
            mContext = context;
            mAccountName = accountName;
            mScope = scope;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            try 
            {
                String token = GoogleAuthUtil.getToken(mContext, mAccountName, mScope);
                URL url = new URL("https://www.googleapis.com/games/v1management/achievements/reset?access_token="+token);
                
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // POST with an empty body: the output stream is opened, flushed and closed without
                // writing anything.
                connection.setDoOutput(true);
                
                OutputStream out = connection.getOutputStream();
                out.flush();
                out.close();
                
                // This blocks until the server answers, and an HTTP error code here does not
                // throw.
                int response = connection.getResponseCode();
                LogUtil.PrintVerbose( getClass().getSimpleName(), "Reset achievements done. ResponseCode: "+(response == HttpURLConnection.HTTP_OK ? "HTTP_OK" : response));
                
                if (response == HttpURLConnection.HTTP_OK) 
                {
                	// The response body is read only for HTTP 200 and is printed to standard
                	// output, not to logcat.
                	mGoogleApiClient.disconnect();

                	BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                	String inputLine;
                	StringBuilder  result = new StringBuilder();
                	while ((inputLine = in.readLine()) != null) 
                	{
                		result.append(inputLine);
                	}
                	in.close();
                	System.out.println(result.toString());
                }
                else 
                {
                	LogUtil.PrintVerbose( getClass().getSimpleName(), "Reset achievements FAILED! ResponseCode: "+response);
                }

            }
            catch (Exception e) 
            {
                // Token errors, network failures and malformed responses all land here and are
                // sent to Unity under the same method name used in onConnected.
                e.printStackTrace();

                UnityMessageUtils.SendExceptionCaughtToUnity( "NA_ResetAchievements", e.getMessage(), e.getStackTrace() );
                
                LogUtil.PrintVerbose( getClass().getSimpleName(), "Reset achievements FAILED!");
            }
        	
        	// This runs after success, HTTP failure and exceptions alike, so the singleton is
        	// always torn down from the background thread.
        	ResetAchievements.StopAndDestroy();
        	
            return null;
        }
    }
}
