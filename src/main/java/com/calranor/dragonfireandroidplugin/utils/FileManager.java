/*
 * Reads, appends and writes text files in the app's storage directory. That directory is the
 * app-specific external files directory when external storage is mounted read-write, and the
 * internal files directory otherwise. It is worked out again on every call, so a change in mount
 * state between calls can move where files go. Load, SaveFile and WriteToExternalStorage catch IO
 * errors and report them to Unity through UnityMessageUtils instead of throwing.
 * WriteToExternalStorage alone ignores the storage directory and writes into a DF folder at the
 * external storage root.
 */
package com.calranor.dragonfireandroidplugin.utils;

import android.os.Environment;

import com.calranor.dragonfireandroidplugin.DFMainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;

public class FileManager
{
	private static final String TAG = "[FileManager]";

	public static boolean DeleteFile( String path )
	{
		// The relative path is resolved under the current storage directory; the call returns
		// false, not an exception, when the file is absent or cannot be removed.
		File file = new File( GetStoragePath(), path );
		return file.delete();
	}
	
	private static File GetStoragePath()
	{
		File storagePath = null;
		
		if( isExternalStorageWritable() )
		{
			storagePath = DFMainActivity.GetCurrentActivity().getExternalFilesDir( null );
		}
		else
		{
			storagePath = DFMainActivity.GetCurrentActivity().getFilesDir();
		}
		
		return storagePath;
	}

	private static boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount reports a different state, so it also falls back to internal storage.
		if( Environment.MEDIA_MOUNTED.equals(state ) )
		{
			return true;
		}
		
		return false;
	}
	
	public static String Load( String file )
	{
		LogUtil.PrintVerbose( FileManager.TAG, "Loading File.." );

	    try
	    {
	        // A missing file throws FileNotFoundException, which is an IOException, so Load
	        // reports it and returns null.
	        FileInputStream myInput = new FileInputStream( new File( GetStoragePath(), file ) );
	        
	        // Read the file line by line
	        BufferedReader r = new BufferedReader( new InputStreamReader( myInput ) );
	        StringBuilder total = new StringBuilder();
	        try
	        {
	            for( String line; (line = r.readLine()) != null; ) 
	            {
	                // Every line gets '\n' appended, so "a\r\nb" comes back as "a\nb\n"; an empty
	                // file gives "".
	                total.append( line ).append( '\n' );
	            }
	        }
	        finally
	        {
	            // Closing in finally releases the reader even when readLine throws partway
	            // through.
	            r.close();
	        }
	        
	        return total.toString();
	    }
	    catch( IOException e )
	    {
	    	e.printStackTrace();
	    	
	    	LogUtil.PrintError( FileManager.TAG, "Error While Loading File. " + e );

	    	UnityMessageUtils.SendExceptionCaughtToUnity( "FM_Load", "Error While Loading File. " + e.getMessage(), e.getStackTrace() );
	    }
		
		return null;
	}
	
	/**
	 * Appends one crash entry to the file, and returns false only when the file cannot be opened.
	 */
	static boolean SaveFile( String message, String file, Throwable unhandledException )
	{
		 LogUtil.PrintVerbose( FileManager.TAG, "Saving File.. " + GetStoragePath() + file );
		 
         try
         {
        	 //check if the file already exists
        	 boolean bExist = new File( GetStoragePath(), file ).exists(); 
        	 
        	 //get the stream for that file
        	 FileOutputStream stream = new FileOutputStream( new File( GetStoragePath(), file ), true );
        	 // PrintStream keeps write errors in an internal flag instead of throwing, so after
        	 // this point the catch below is not reached.
        	 PrintStream ps = new PrintStream( stream );
        	 
        	 //if file does not exist add user info
        	 if( !bExist )
        	 {
        		 ps.append("!!---------------- User Info ----------------!!").append('\n').append('\n');
        		 ps.append(NativeAndroid.GetAppInfo()).append('\n').append('\n');
        		 ps.append("!!---------------- ******** ----------------!!").append('\n').append('\n');
        	 }
        	 
        	 //start message
        	 ps.append("***********************Unhandled Exception***********************").append('\n').append('\n');
    		 ps.append("Date: ").append(NativeAndroid.GetCurrentTime()).append('\n').append('\n');
        	 
        	 //check if exception or string and add stack trace
        	 if(unhandledException != null)
        	 {
        		 // When an exception is given, its stack trace is written and the message argument
        		 // is ignored.
        		 unhandledException.printStackTrace(ps);
        	 }
        	 else
        	 {
        		 ps.append(message);
        	 }
        	 
        	 //end message
        	 ps.append('\n');
        	 ps.append("***********************####################***********************").append('\n').append('\n');
        	 
        	 //close stream
        	 ps.close();
            
	        return true;
	     }
         catch( IOException e )
         {
	         LogUtil.PrintError( FileManager.TAG, "Error While Wriing File. " + e );
	         e.printStackTrace();

	         UnityMessageUtils.SendExceptionCaughtToUnity( "FM_SaveFile", "Error While Wriing File." + e.getMessage(), e.getStackTrace() );
         }
         
        return false;
	} 

	public static void WriteToExternalStorage(String message, String fileName) 
	{
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DF");
		// mkdirs returns false when the folder already exists, so isDirectory lets that case
		// through; any other failure returns without writing or reporting.
		if (!path.mkdirs() && !path.isDirectory()) 
		{   
			return;
		}
		
		File file = new File(path, fileName);
    
		try
		{
			// No append flag, so an existing file of the same name is overwritten.
			FileOutputStream fOut = new FileOutputStream(file);
			PrintWriter printWriter = new PrintWriter(fOut);
			printWriter.write(message);
			printWriter.flush();
			printWriter.close();

			fOut.close();  
		}
		catch(IOException e) 
		{
			e.printStackTrace();

			UnityMessageUtils.SendExceptionCaughtToUnity( "FM_WriteToES", e.getMessage(), e.getStackTrace() );
		}
	}
}
