/*
 * Binds a List of News objects to list rows, drawing each row's title, locale-formatted date and
 * time, lock icon, read-state styling and type icon. getView inflates a row, fills a ViewHolder
 * with its child views and styles it from the News at that position. The lock icon carries its row
 * position as a tag, and this adapter is its click listener, so onClick turns a tap into
 * NewsManager.lockMessage(position); setNewsManager has to be called before any lock icon is
 * tapped. setData swaps the backing list without notifying the list view.
 */
package com.news.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.news.news.News;
import com.news.news.TelecomNews;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MyAdapter extends BaseAdapter implements View.OnClickListener{
	
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources mResources;
	private NewsManager mNewsManager;
	/**
	 * Backing list; getCount, getItem and getView index straight into it, so adapter positions are
	 * indexes into this list.
	 */
	private List<News> mNewsList;
	
	public MyAdapter(Context context,List<News> newsList){
		mContext=context;
		mInflater=LayoutInflater.from(context);
		mResources=context.getResources();
		mNewsList=newsList;
	}
	
	public void setData(List<News> newsList){
		mNewsList=newsList;
	}	
	
	public void setNewsManager(NewsManager newsManager){
		mNewsManager=newsManager;
	}
	
	@Override
	public int getCount() {
		return mNewsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mNewsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just list positions, so they shift whenever setData replaces or reorders the
		// list.
		return position;
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// A new row is inflated on every call and convertView is not used, so each row starts from
		// the layout's default styling and the holder below is built for that row.
		view=mInflater.inflate(R.layout.list_view_row, null);
		holder=(ViewHolder) view.getTag();
        if(holder==null){
        	
        	holder=new ViewHolder();
    		holder.bgView=view.findViewById(R.id.raw);
        	holder.msgTypeView=(ImageView) view.findViewById(R.id.listRaw_msgType);
        	holder.msgReadedView=(ImageView) view.findViewById(R.id.listRaw_msgReaded);
        	holder.lockedView=view.findViewById(R.id.listRaw_locked);
        	// The position stored here is the value onClick later passes to lockMessage.
        	holder.lockedView.setTag(position);
        	holder.titleView=(TextView) view.findViewById(R.id.listRaw_title);
        	holder.dateView=(TextView) view.findViewById(R.id.listRaw_date);
        	
        	holder.lockedView.setOnClickListener(this);
        	view.setTag(holder);
        }

        News news=mNewsList.get(position);

    	holder.titleView.setText(news.getTitle());
    	Date date=news.getDate();
    	DateFormat dateFormat=android.text.format.DateFormat.getDateFormat(mContext);
    	DateFormat timeFormat=android.text.format.DateFormat.getTimeFormat(mContext);
    	// Date and time follow the device's locale and format settings and are joined by a tab
    	// character.
    	holder.dateView.setText(dateFormat.format(date)+"\t"+timeFormat.format(date));
		
		String type=news.getType();
		
		// The lock image is only swapped when the layout's view is an ImageView; otherwise it
		// stays as inflated.
		if(holder.lockedView instanceof ImageView){
			ImageView tempLockedView=(ImageView) holder.lockedView;
			if(news.isLocked()){
				tempLockedView.setImageResource(R.drawable.ic_locked_message);
			}else{
				tempLockedView.setImageResource(R.drawable.ic_unlocked_message);
			}
		}
		
		// Three styles: unread and urgent only recolors the title; "readed" gets the normal
		// typeface, the read background, the read icon and the read color; every other state, such
		// as unread but not urgent, gets bold text, the unread icon and the unread color.
		if(news.getReadState().equals("unread")
				&&news.getUrgencyState().equals("urgency")){
    		holder.titleView.setTextColor(mResources.getColorStateList(R.color.text_unread_message));
    	}else if(news.getReadState().equals("readed")){
    		holder.titleView.setTypeface(Typeface.DEFAULT);
    		holder.bgView.setBackgroundResource(R.drawable.news_item_background_read);
    		holder.msgReadedView.setImageResource(R.drawable.ic_message_readed);
    		holder.titleView.setTextColor(mResources.getColorStateList(R.color.text_readed_message));
    	}else{
    		holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
    		holder.msgReadedView.setImageResource(R.drawable.ic_message_unread);
    		holder.titleView.setTextColor(mResources.getColorStateList(R.color.text_unread_message));
    	}
		
		
		// Only telecom news held as a TelecomNews gets a per-message-type icon; a msgType outside
		// the six listed keeps the layout's icon, and all other news gets the generic message
		// icon.
		if(type.equals("com.news.type.telecom")){
			
			if(news instanceof TelecomNews){
				TelecomNews mNews=(TelecomNews)news;
				String msgType=mNews.getMsgType();
				if(msgType.equals("order")){
					holder.msgTypeView.setImageResource(R.drawable.ic_order);
				}else if(msgType.equals("advertise")){
					holder.msgTypeView.setImageResource(R.drawable.ic_advertise);
				}else if(msgType.equals("consult")){
					holder.msgTypeView.setImageResource(R.drawable.ic_consult);
				}else if(msgType.equals("besttone")){
					holder.msgTypeView.setImageResource(R.drawable.ic_besttone);
				}else if(msgType.equals("weather")){
					holder.msgTypeView.setImageResource(R.drawable.ic_weather);
				}else if(msgType.equals("scrollbar")){
					holder.msgTypeView.setImageResource(R.drawable.ic_scrollbar);
				}
			}else{
				holder.msgTypeView.setImageResource(R.drawable.ic_message);
			}
			
			
		}else{
			holder.msgTypeView.setImageResource(R.drawable.ic_message);
		}
        
		return view;
	}

	@Override
	public void onClick(View v) {
		// Tags that are not Integers are ignored; an Integer tag is the row position, handed to
		// the manager set through setNewsManager.
		if(v.getTag() instanceof Integer){
			int position=(Integer) v.getTag() ;
			mNewsManager.lockMessage(position);
		}
	}
	

	/**
	 * Caches a row's child views in the row's tag so they are looked up once per inflated row.
	 */
	class ViewHolder {
		
		View bgView;
		ImageView msgTypeView;
		ImageView msgReadedView;
		View lockedView;
		TextView titleView;
		TextView dateView;
		
	}

}
