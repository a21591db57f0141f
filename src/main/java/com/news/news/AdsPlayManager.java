/*
 * Chooses which ad file to play next and keeps play counts in the NewsProvider entry table. At
 * construction and on every notifyChanged it loads into memory the live rows whose file exists and
 * is readable. Each getAdPath call picks the entry with the largest priority minus play count and
 * records its id, count and path. It then writes the incremented count back to both the list and
 * the provider, so repeated calls rotate through the ads. setEntries and getAdPath share the
 * instance lock, so a reload never interleaves with a pick.
 */
package com.news.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.news.service.NewsProvider;

import java.io.File;
import java.util.ArrayList;

public class AdsPlayManager {
    private Context mContext = null;

    private int mEntryId;
    private int mPlayTimes;
    private String mAdPath;

    /**
     * One cached row; getResult is the score used to rank ads, so each play lowers an entry's
     * score by one.
     */
    class Entry {
	int id;
	int priority;
	int playTimes;
	String adPath;
	public Entry() {
	    id = 0;
	    priority = 0;
	    playTimes = 0;
	}

	public int getResult() {
	    return priority - playTimes;
	}
    }      

    private ArrayList<Entry> entries = new ArrayList<Entry>();

    private static AdsPlayManager sInstance = null;
    
    public static AdsPlayManager getInstance(Context context) {
	if (sInstance == null)
	    sInstance = new AdsPlayManager(context);

	return sInstance;
    }

    /**
     * This and getPlayTimes report the entry last chosen by getAdPath, with the play count as it
     * was before that play was added.
     */
    public int getEntryId() {
	return mEntryId;
    }
    
    public int getPlayTimes(){
        return  mPlayTimes;
    }

    /**
     * When no entry qualified, generateAdPath leaves the fields untouched, so this returns the
     * previous pick, or null before any pick.
     */
    public synchronized String getAdPath() {
	generateAdPath();
	return mAdPath;
    }
    
    public void notifyChanged() {
	setEntries(mContext);
    }

    private AdsPlayManager(Context context) {
	mContext = context;
	setEntries(context);
    }

    private synchronized void setEntries(Context context) {
	entries.clear();
	
	String projection[] = {
		"_id",
		"playTimes",
		"priority",
		"path",
		"isAlive"
	};
	
	Cursor c = context.getContentResolver().query(NewsProvider.CONTENT_URI_ENTRY,
		projection, 
		null, 
		null, 
		null);

	if ( c != null ) {
	    try { 
		if ( c.moveToFirst() ) {
		    do {
			int isAlive = c.getInt(c
				.getColumnIndex("isAlive"));
			if (isAlive > 0) {
			    int id = c.getInt(
				    c.getColumnIndex("_id"));
			    int playTimes = c.getInt(c
				    .getColumnIndex("playTimes"));
			    int priority = c.getInt(c.getColumnIndex(
				    "priority"));
			    String adPath = c.getString(c
				    .getColumnIndex("path"));
			    if (isAvalibleFile(adPath)) {
				Entry entry = new Entry();
				entry.id = id;
			        entry.priority = priority;
			        entry.playTimes = playTimes;
			        entry.adPath = adPath;
			        entries.add(entry);
			      }
			    
			}
		    } while ( c.moveToNext() );
		}
	    } finally {
		c.close();
		}
	}
    }

    private void generateAdPath() {
	if ( entries.size() == 0 ) return;
	int index = 0;
	// pick the entry with the highest priority minus play count
	for ( int i=0; i<entries.size(); i++ ) {
	    if ( entries.get(i).getResult() > entries.get(index).getResult() )
		index = i;
	}
	Entry mEntry = entries.get(index);
	mEntryId = mEntry.id; 	
	mPlayTimes = mEntry.playTimes;
	mAdPath = mEntry.adPath;	
	entries.get(index).playTimes = mPlayTimes + 1;

	// The update matches by path, so every row sharing this file gets the same new count, while
	// the cached list changes only the chosen entry.
	String where = "path=?";
	ContentValues values = new ContentValues();
	values.put("playTimes",
		mPlayTimes + 1);
	if (mContext.getContentResolver().update(
		NewsProvider.CONTENT_URI_ENTRY, values, where, new String[] { mAdPath }) < 1) {
      		Log.e("NewsProvider", "setTalkingAdPath():update playTimes error...");
    	    }
    }
    
    private boolean isAvalibleFile(String path) {
        File mFile = new File(path);
        if (mFile != null && mFile.exists()) {
            if (mFile.canRead()) {
                return  true;
            }
        }
	return  false;
    }
}
