/*
 * Downloads a URL to a local file on an AsyncTask worker thread and reports the outcome to every
 * registered listener. Callers get the shared instance from getInstance, register listeners with
 * addListener, then call download with an id that is handed back in the callbacks. Each download
 * call creates a new DownloadTask, whose downloadFile runs in the background and fills a Result,
 * and onPostExecute then walks the shared listener list. A connection reset during the transfer
 * makes the task retry itself after a short pause, up to a fixed number of times.
 */
package com.news.service;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadHelper {
	private static final String TAG = "DownloadHelper";
	private static DownloadHelper sInstance;
	/**
	 * Shared by all tasks and read only in onPostExecute, so a listener added after download was
	 * called is still notified if it is registered before that task finishes.
	 */
	private List<OnDownloadCompleteListener> mListeners = new ArrayList<OnDownloadCompleteListener>();
	
	public interface OnDownloadCompleteListener {
		void onDownloadComplete(String id);
		void onDownloadFailed(String id, String message);
	}
	
	private DownloadHelper() {
	}
	
	public static DownloadHelper getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadHelper();
		}
		return sInstance;
	}
	
	public void addListener(OnDownloadCompleteListener l) {
		mListeners.add(l);
	}
	
	public void removeListener(OnDownloadCompleteListener l) {
		mListeners.remove(l);
	}
	
	public void download(String id, String url, String path) {
		new DownloadTask(id).execute(new Param(url, path));
	}

	@SuppressWarnings("unused")
	private class Param {
		String url;
		String path;
		
		Param(String url, String path) {
			this.url = url;
			this.path = path;
		}
	}
	
	@SuppressWarnings("unused")
	private class Result {
		String message;
		boolean success;
	}
	
	private class DownloadTask extends AsyncTask<Param, Void, Result> {
		private String id;
		private static final int HTTP_RESET_LIMIT_COUNT = 5;
		/**
		 * Counts resets across the recursive retries of one task; each download call gets a new
		 * task, so each download starts at zero.
		 */
		private int mHttpResetCount = 0;
		
		DownloadTask(String id) {
			this.id = id;
		}

		@Override
		public Result doInBackground(Param... params) {
			Param param = params[0];
			return downloadFile(param);
		}
		
		@Override
		public void onPostExecute(Result result) {
			Log.i(TAG, "onPostExecute result = " + result + ", mListeners=" + mListeners);
			for (OnDownloadCompleteListener l : mListeners) {
				if (result.success) {
					l.onDownloadComplete(id);
				} else {
					l.onDownloadFailed(id, result.message);
				}
			}
		}
		
		private Result downloadFile(Param param) {
			Result result = new Result();
			HttpURLConnection conn = null;  
			File file = new File(param.path);
			try {   
	            URL url = new URL(param.url);   
	            conn = (HttpURLConnection) url.openConnection();  
	            // Both timeouts are 10 seconds; a timeout ends in the SocketTimeoutException
	            // handler, since that exception is not a SocketException.
	            conn.setConnectTimeout(10000);  
	            conn.setReadTimeout(10000);  
	            conn.setDoInput(true);  
	            
	            try {
	            	// A SocketException while connecting fails at once with no retry; only later
	            	// resets reach the retry handler.
	            	conn.connect(); 
	            } catch (SocketException ex) {
	            	ex.printStackTrace();
					result.success = false;
					result.message = ex.getMessage();
					return result;
	            }
	            
	            // The file is created before the response code is checked, so a non-200 reply can
	            // leave an empty file at the path.
	            File parentPath = file.getParentFile();
	            if (!parentPath.exists()) {
	            	parentPath.mkdirs();
	            }
	            if (!file.exists()) {
	            	file.createNewFile();
	            }
	            Log.i(TAG, "downloadFile file = " + file.getAbsolutePath());
	            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {      
	                try (InputStream input = conn.getInputStream();
	                        FileOutputStream fos = new FileOutputStream(param.path)) {
	                    byte[] buf = new byte[1024];
	                    int len = 0;
	                    // Copies 1024 bytes at a time until read returns -1; the stream was opened
	                    // without append, so older contents are replaced.
	                    while ((len = input.read(buf)) > 0) {
	                        fos.write(buf, 0, len);
	                    }
	                    fos.flush();
	                }
	                
	                result.success = true;
			    } else {
			    	result.success = false;
			    	result.message = "connection fialed";
			    	Log.i(TAG, "download url = " + url + "failed!!!!");
			    }
			} catch (FileNotFoundException ex) {
				// FileNotFoundException, MalformedURLException and SocketException are all
				// IOException subclasses, so their handlers must come before the IOException one
				// to compile.
				result.success = false;
				result.message = ex.getMessage();
				Log.e(TAG, "downloadFile:", ex);
			} catch(MalformedURLException ex) {
				result.success = false;
				result.message = ex.getMessage();
				Log.e(TAG, "downloadFile:", ex);
			} catch(SocketTimeoutException ex) {
				// success keeps its default false and message stays null, so listeners get
				// onDownloadFailed with a null message.
				ex.printStackTrace();
				Log.e(TAG, "read inputstream timeout");
			} catch(SocketException ex) {
			    Log.e(TAG, "!!!!java.net.SocketException message = " + ex.getMessage());
    			// conn is cleared so the finally block does not disconnect it again after the
    			// retry returns.
    			if(conn != null){
    			    conn.disconnect();
				    conn = null;
    			}
    			// With a limit of 5, the sixth reset raises the count to 6 and fails the task, so
    			// a download gets at most five retries, each after a 500 ms pause.
    			mHttpResetCount++;
    			if(mHttpResetCount > HTTP_RESET_LIMIT_COUNT){
    			    result.success = false;
    			    result.message = "http reset " + HTTP_RESET_LIMIT_COUNT + " times!!!";
    			    return result;
    			}
    
    		    try {
    		    	Thread.sleep(500);
    		    }catch(InterruptedException ei) {
    		        ei.printStackTrace();
    		    }
    		     
    		    // retry after a connection reset
    		    result = downloadFile(param);
			} catch (IOException ex) {
				result.success = false;
				result.message = ex.getMessage();
				Log.e(TAG, "downloadFile:", ex);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}
	}
}
