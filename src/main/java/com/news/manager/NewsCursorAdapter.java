/*
 * Shows news rows straight from a database Cursor, turning a row into a News, NormalNews or
 * TelecomNews through readNewFromCursor whenever an item is asked for. newView inflates a row once
 * and caches its child views in an ItemViewCache tag; bindView then fills that cached row from the
 * News at the cursor's position, so each visual property it sets must be reset in every branch
 * because rows are recycled. Lock-icon taps and content changes are handed to the context through
 * lockMessage and loadNews when it is a NewsManager. getUnreadCount walks every row to count
 * unread items.
 */
package com.news.manager;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.news.news.News;
import com.news.news.NormalNews;
import com.news.news.TelecomNews;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class NewsCursorAdapter extends CursorAdapter implements View.OnClickListener{

	public NewsCursorAdapter(Context context, Cursor c) {
		// The third argument asks CursorAdapter to auto-requery, which is what routes content
		// changes into onContentChanged below.
		super(context, c,true);
	}

	@Override
	public Object getItem(int pos) {
		// Positions outside 0 to getCount()-1 give null instead of throwing; bindView checks for
		// that null.
		News news=null;
		if(pos>=0&&pos<getCount()){
			// super.getItem moves the cursor to pos and returns it, so the News is read from that
			// row.
			Cursor cursor=(Cursor) super.getItem(pos);
			news=readNewFromCursor(cursor);
		}
		return news;
	}
	
	public int getUnreadCount(){
		int unreadCount=0;
		// Builds a full News for every row and compares its readState with "unread"; for 10 rows
		// of which 3 are unread it returns 3. Each getItem call moves the shared cursor.
		for(int i=0;i<getCount();i++){
			News msg=(News) getItem(i);
			if("unread".equals(msg.getReadState())){
				unreadCount++;
			}
		}
		return unreadCount;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view=View.inflate(context, R.layout.list_view_row, null);
		ItemViewCache chache =new ItemViewCache();
		chache.bgView=view.findViewById(R.id.raw);
		chache.msgTypeView=(ImageView) view.findViewById(R.id.listRaw_msgType);
		chache.msgReadedView=(ImageView) view.findViewById(R.id.listRaw_msgReaded);
		chache.lockedView=view.findViewById(R.id.listRaw_locked);
		chache.titleView=(TextView) view.findViewById(R.id.listRaw_title);
		chache.dateView=(TextView) view.findViewById(R.id.listRaw_date);
		// The adapter handles lock-icon taps itself; the position tag is set later in bindView
		// because this view may be rebound to other rows.
		chache.lockedView.setOnClickListener(this);
		view.setTag(chache);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ItemViewCache chache =(ItemViewCache) view.getTag();
		// The cursor already sits on the row being bound, so its position is also the adapter
		// position used for getItem and the lock tag.
		int position=cursor.getPosition();
		News news=(News) getItem(position);
		if(news!=null){
			
			chache.lockedView.setTag(position);

	    	chache.titleView.setText(news.getTitle());
	    	Date date=news.getDate();
	    	DateFormat dateFormat=android.text.format.DateFormat.getDateFormat(mContext);
	    	DateFormat timeFormat=android.text.format.DateFormat.getTimeFormat(mContext);
	    	chache.dateView.setText(dateFormat.format(date)+"\t"+timeFormat.format(date));
			
			String type=news.getType();
			
			if(chache.lockedView instanceof ImageView){
				ImageView tempLockedView=(ImageView) chache.lockedView;
				if(news.isLocked()){
					tempLockedView.setImageResource(R.drawable.ic_locked_message);
				}else{
					tempLockedView.setImageResource(R.drawable.ic_unlocked_message);
				}
			}

			Resources resources = context.getResources();
			// Unread urgent rows get the unread look; the row may be recycled from a read one.
			if(news.getReadState().equals("unread")
					&&news.getUrgencyState().equals("urgency")){
	    		chache.titleView.setTypeface(Typeface.DEFAULT_BOLD);
	    		chache.msgReadedView.setImageResource(R.drawable.ic_message_unread);
	    		chache.titleView.setTextColor(resources.getColorStateList(R.color.text_unread_message));
	    	}else if(news.getReadState().equals("readed")){
	    		chache.titleView.setTypeface(Typeface.DEFAULT);
	    		chache.msgReadedView.setImageResource(R.drawable.ic_message_readed);
	    		chache.titleView.setTextColor(resources.getColorStateList(R.color.text_readed_message));
	    	}else{
	    		chache.titleView.setTypeface(Typeface.DEFAULT_BOLD);
	    		chache.msgReadedView.setImageResource(R.drawable.ic_message_unread);
	    		chache.titleView.setTextColor(resources.getColorStateList(R.color.text_unread_message));
	    	}
			
			if("com.news.type.telecom".equals(type)){
				
				if(news instanceof TelecomNews){
					TelecomNews mNews=(TelecomNews)news;
					String msgType=mNews.getMsgType();
					if(msgType.equals("order")){
						chache.msgTypeView.setImageResource(R.drawable.ic_order);
					}else if(msgType.equals("advertise")){
						chache.msgTypeView.setImageResource(R.drawable.ic_advertise);
					}else if(msgType.equals("consult")){
						chache.msgTypeView.setImageResource(R.drawable.ic_consult);
					}else if(msgType.equals("besttone")){
						chache.msgTypeView.setImageResource(R.drawable.ic_besttone);
					}else if(msgType.equals("weather")){
						chache.msgTypeView.setImageResource(R.drawable.ic_weather);
					}else if(msgType.equals("scrollbar")){
						chache.msgTypeView.setImageResource(R.drawable.ic_scrollbar);
					}else{
						// Unknown message types clear the icon so a recycled row does not keep the
						// previous row's icon.
						chache.msgTypeView.setImageDrawable(null);
					}
				}else{
					chache.msgTypeView.setImageResource(R.drawable.ic_message);
				}
				
				
			}else{
				chache.msgTypeView.setImageResource(R.drawable.ic_message);
			}
		}
		
	}

	private class ItemViewCache {
		
		View bgView;
		ImageView msgTypeView;
		ImageView msgReadedView;
		View lockedView;
		TextView titleView;
		TextView dateView;
		
	}

	// Reloads the news through the activity instead of requerying the cursor.
	@Override
	protected void onContentChanged() {
		Log.i("News", "*****************onContentChanged");
		// The reload happens only when the adapter was created with a NewsManager context;
		// otherwise the change is just logged.
		if(mContext instanceof NewsManager){
			((NewsManager)mContext).loadNews();
		}
	}

	
	@Override
	public void onClick(View v) {
		// The tag is the row position set in bindView, passed on to lockMessage.
		int id = (Integer)v.getTag();
		if(mContext instanceof NewsManager){
			((NewsManager)mContext).lockMessage(id);
		}
		
	}

	/**
	 * Maps the current cursor row to a News subtype chosen by the type column:
	 * "com.news.type.normal" gives a NormalNews with format, url and number fields,
	 * "com.news.type.telecom" gives a TelecomNews with autoLink, linkUri and msgType, and any
	 * other or null type gives a plain News. The shared fields are then set on whichever object
	 * was chosen.
	 */
	private News readNewFromCursor(Cursor c) {
		News result = new News();
		int id = c.getInt(c.getColumnIndex("_id"));
		String type = c.getString(c.getColumnIndex("type"));
		String title = c.getString(c.getColumnIndex("title"));
		String content = c.getString(c.getColumnIndex("content"));
		String filePath = c.getString(c.getColumnIndex("file"));
		String urgency = c.getString(c.getColumnIndex("urgency"));
		String readState = c.getString(c.getColumnIndex("readState"));
		int lockInt = c.getInt(c.getColumnIndex("locked"));
		long time = c.getLong(c.getColumnIndex("date"));
		// The date column holds milliseconds since the epoch.
		Date date = new Date(time);
		File file = null;
		if(filePath!=null){
			file = new File(filePath);
		}
		
		boolean locked = false;
		// Only 1 means locked; 0 or any other value reads as unlocked.
		if(lockInt==1)
			locked = true;

		if (type != null && type.equals("com.news.type.normal")) {
			NormalNews news = new NormalNews();

			int msgFormat = c
					.getInt(c.getColumnIndex("messageFormat"));
			int textFormat = c.getInt(c.getColumnIndex("textFormate"));
			String url = c.getString(c.getColumnIndex("url"));
			String number = c.getString(c.getColumnIndex("number"));
			news.setMsgFormat(msgFormat);
			news.setTextFormat(textFormat);

			// Null or empty url and number values are left unset rather than stored as empty
			// strings.
			if (url != null && url.length() > 0) {
				news.setUrl(url);
			}

			if (number != null && number.length() > 0) {
				news.setNumber(number);
			}
			result = news;

		} else if ("com.news.type.telecom".equals(type)) {
			TelecomNews news = new TelecomNews();

			int autoLink = c.getInt(c.getColumnIndex("autoLink"));
			String linkUri = c.getString(c.getColumnIndex("linkUri"));
			String msgType = c.getString(c.getColumnIndex("msgType"));
			news.setAutoLink(autoLink);
			news.setLinkUri(linkUri);
			news.setMsgType(msgType);

			result = news;
		}
		result.setId(id);
		result.setType(type);
		result.setTitle(title);
		result.setContent(content);
		result.setDate(date);
		result.setLocked(locked);
		result.setUrgencyState(urgency);
		result.setReadState(readState);
		// A file is attached only when its path is present and the file exists on disk at read
		// time.
		if(file !=null&&file.exists()){
			result.setFile(file);
		}
		

		return result;
	}

}
