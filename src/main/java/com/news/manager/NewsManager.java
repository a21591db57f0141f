/*
 * Lists the news rows stored by NewsProvider and lets the user open, lock, unlock and delete them.
 * onCreate and onResume call loadNews, whose NewsLoader queries the provider off the main thread
 * and hands the cursor to NewsCursorAdapter in onPostExecute, which then refreshes the unread and
 * total counts. Single deletes, the delete-all menu and the multi-select action mode all delete
 * through deleteNewsData by adapter position, then reload with showNews. Deletes also start
 * NewsService with the unread-notify action. The static isActive flag and instance field expose
 * whether the screen is running and the current activity to other code.
 */
package com.news.manager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.news.news.News;
import com.news.news.NormalNews;
import com.news.news.TelecomNews;
import com.news.service.NewsProvider;
import com.news.service.NewsService;

import java.io.File;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewsManager extends ListActivity {

	public static final String UPDATE_ACTION = "com.news.manager.UPDATE";
	/**
	 * True from onCreate until onStop, so it does not drop when the activity is merely paused.
	 */
	public static boolean isActive = false;

	private TextView titleUnread, titleSum, emptyText;
	private ListView mListView;
	private List<News> mNewsList;
	/**
	 * Set in onCreate; deleteNewsData and the batch deletes use it as the Context for starting
	 * NewsService.
	 */
	public static NewsManager instance;

	private static final String TAG = "[NewsManager]";
	private static final boolean DEBUG = false;
	private static final int MENU_DELETE = 1;
	private static final int MENU_CANCEL = 2;
	private NewsCursorAdapter mAdapter;
	/**
	 * Holds the newest query task so loadNews can cancel it before starting another.
	 */
	private NewsLoader mLoader;
	/**
	 * Adapter positions, not row ids, of the rows checked in the multi-select action mode, in the
	 * order they were checked.
	 */
	private List<Integer> mSelectedDeleteItems = new ArrayList<Integer>();
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        isActive = true;
        instance = this;
		// initData must run before showNews, which uses mListView through ListNews.
		initData();
		showNews();
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new MutiChoice(this));
    }
    

	private void initData() {
		mNewsList = new ArrayList<News>();
		mListView = getListView();
		emptyText = (TextView)findViewById(android.R.id.empty);
		titleUnread = (TextView)findViewById(R.id.title_unread);
		titleSum = (TextView)findViewById(R.id.title_sum);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showOptionDialog(position);
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate already started a load; this second loadNews cancels it, so after a first
		// launch the list is filled by this query.
		loadNews();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DELETE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, MENU_CANCEL, 0, R.string.menu_cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			if (mAdapter.getCount() > 0){
				showDeleteAllDialog();
			}
			// The dialog is asynchronous, so this reload runs before the user answers; the reload
			// that shows the deletions comes from the dialog's yes handler.
			showNews();
			break;
		case MENU_CANCEL:
			this.finish();
			break;
		default:
			break;
		}
		return true;
	}


	private void showNews() {
		Log.i(TAG, "showNews();");
		loadNews();
		ListNews();
	}

	private void ListNews() {
		 // The adapter is built once with no cursor; NewsLoader supplies the cursor later. It is
		 // created synchronously here, after loadNews has queued the task, so mAdapter is set
		 // before onPostExecute runs on the main thread.
		 if (mAdapter == null) {
	            mAdapter = new NewsCursorAdapter(this, null);  
	            mListView.setAdapter(mAdapter);                  
	        }
	}

	private void setTitle() {
		// Both counts come from the adapter's current cursor, so they are only right after
		// changeCursor has run.
		titleUnread.setText(getString(R.string.title_unread_count, getUnreadCount()));
		titleSum.setText(String.valueOf(mAdapter.getCount()));
	}

	private void getNews() {
		// Cleared first so repeated calls rebuild the list rather than append duplicates.
		mNewsList.clear();
		Cursor c = getContentResolver().query(NewsProvider.CONTENT_URI, null,
				null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						readNews(c);
					} while (c.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even if readNews throws on a missing
				// column.
				c.close();
			}
		}
		// Non-empty results are re-sorted newest-date first by replaceList; otherwise only the
		// empty-list text is set.
		if (mNewsList.size() > 0) {
			replaceList();
		} else {
			emptyText.setText(R.string.list_empty);
		}
	}

	private void readNews(Cursor c) {
		News sNews = new News();
		int id = c.getInt(c.getColumnIndex("_id"));
		String type = c.getString(c.getColumnIndex("type"));
		String title = c.getString(c.getColumnIndex("title"));
		String content = c.getString(c.getColumnIndex("content"));
		String filePath = c.getString(c.getColumnIndex("file"));
		String urgency = c.getString(c.getColumnIndex("urgency"));
		String readState = c.getString(c.getColumnIndex("readState"));
		int lockInt = c.getInt(c.getColumnIndex("locked"));
		long time = c.getLong(c.getColumnIndex("date"));
		Date date = new Date(time);
		File file = null;
		if(filePath != null) {
			file = new File(filePath);
		}
		// Only a stored value of exactly 1 counts as locked; 0 or any other number leaves the row
		// unlocked.
		boolean locked = false;
		if(lockInt == 1) {
			locked = true;
		}
		// The type string picks the subclass: normal rows read format, url and number columns,
		// telecom rows read link columns, and any other or null type stays a plain News with only
		// the shared fields below.
		if (type != null && type.equals("com.news.type.normal")) {
			NormalNews news = new NormalNews();
			int msgFormat = c.getInt(c.getColumnIndex("messageFormat"));
			int textFormat = c.getInt(c.getColumnIndex("textFormate"));
			String url = c.getString(c.getColumnIndex("url"));
			String number = c.getString(c.getColumnIndex("number"));
			news.setMsgFormat(msgFormat);
			news.setTextFormat(textFormat);
			if (url != null && url.length() > 0) {
				news.setUrl(url);
			}
			if (number != null && number.length() > 0) {
				news.setNumber(number);
			}
			sNews = news;
		} else if ("com.news.type.telecom".equals(type)) {
			TelecomNews news = new TelecomNews();
			int autoLink = c.getInt(c.getColumnIndex("autoLink"));
			String linkUri = c.getString(c.getColumnIndex("linkUri"));
			String msgType = c.getString(c.getColumnIndex("msgType"));
			news.setAutoLink(autoLink);
			news.setLinkUri(linkUri);
			news.setMsgType(msgType);
			sNews = news;
		}
		sNews.setId(id);
		sNews.setType(type);
		sNews.setTitle(title);
		sNews.setContent(content);
		sNews.setDate(date);
		sNews.setLocked(locked);
		sNews.setUrgencyState(urgency);
		sNews.setReadState(readState);
		// A stored path is attached only while the file still exists on disk, so getFile() is null
		// for missing files.
		if (file != null && file.exists()) {
			sNews.setFile(file);
		}
		mNewsList.add(sNews);
	}

	private int getUnreadCount() {
		return mAdapter.getUnreadCount();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		News news = (News)mAdapter.getItem(position);
		Intent intent = new Intent(this, NewsView.class);
		intent.putExtra("_id", news.getId());
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// getSelectedItemPosition is negative when no row has keyboard focus, so the key then
			// falls through to super.onKeyDown.
			int openSelectedPos = mListView.getSelectedItemPosition();
			if(openSelectedPos >= 0){
				News news = (News)mAdapter.getItem(openSelectedPos);
				Intent intent = new Intent(this, NewsView.class);
				intent.putExtra("_id", news.getId());
				startActivity(intent);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DEL:
			int deleteSelectedPos = mListView.getSelectedItemPosition();
			if(deleteSelectedPos >= 0){
				showDeleteDialog(deleteSelectedPos);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    
	/**
	 * Returns false only when the provider deleted no row. A locked row is left in place but still
	 * returns true. The unread notification is sent only on single deletes; the batch deletes send
	 * one themselves after their loops.
	 */
	private boolean deleteNewsData(int position, boolean showLockedDialog) {
		// The position is read from the adapter's current cursor, so it stays valid only until the
		// next reload.
		News news = (News)mAdapter.getItem(position);
		boolean deleted = true;
		if(!news.isLocked()) {
			// 若被删除的消息处于未读状态，则需要更新状态栏上的消息记数提醒
			if("unread".equals(news.getReadState()) && showLockedDialog) {
				Intent intent = new Intent(instance, NewsService.class);
				intent.setAction("com.news.service.NewsService.action.NOTIFY_UNREAD");
				instance.startService(intent);
			}
			int id = news.getId();
			String selection = "_id=" + id;
			// The row is matched by _id. The attached file is removed only if the provider reports
			// at least one deleted row.
			int count = getContentResolver().delete(NewsProvider.CONTENT_URI, selection, null);
			if(count > 0){
				if(news.getFile() != null){
					news.getFile().delete();
				}
			}else{
				deleted= false;
			}
		} else {
			if(showLockedDialog) {
				showLockedDialog(position);
			}
		}
		return deleted;
		
	}
	
	private void showLockedDialog(int position) {
		News news = (News)mAdapter.getItem(position);
		String message = String.format(getString(R.string.locked_message), news.getTitle());
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.locked_title)
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.create();
		dialog.show();
	}
	
	private void showOptionDialog(final int position) {
		final News news = (News)mAdapter.getItem(position);
		String[] items = getResources().getStringArray(R.array.item_options);
		// The option array is indexed as open, lock and delete; for a locked row the second label
		// is replaced with the unlock text while the index still maps to lockMessage, which
		// toggles.
		if(news.isLocked()){
			items[1] = getString(R.string.unlock_message);
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.item_options_title)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int index) {
				switch(index){
					case 0:
						Intent intent = new Intent(NewsManager.this, NewsView.class);
						intent.putExtra("_id", news.getId());
						startActivity(intent);
						break;
					case 1:
						lockMessage(position);
						break;
					case 2:
						showDeleteDialog(position);
						break;
					default: 
						break;
				}
			}
		})
		.create();
		dialog.show();
	}
	
	private void showDeleteDialog(final int position) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.delete)
		.setMessage(R.string.delete_news)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Passing true shows the locked dialog for a locked row and sends the unread
				// notification for an unread one.
				deleteNewsData(position, true);
				showNews();
			}
		})
		.setNegativeButton(R.string.no, null)
		.create();
		dialog.show();
	}

	private void showDeleteAllDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.delete)
		.setMessage(R.string.msg_delete_all_news)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// The adapter's cursor is not refreshed inside this loop, so each position i still
				// refers to the same row. Locked rows are skipped silently because
				// showLockedDialog is false.
				for(int i=0; i< mAdapter.getCount(); i++){
					deleteNewsData(i, false);
				}
				Intent intent = new Intent(NewsManager.instance, NewsService.class);
				intent.setAction("com.news.service.NewsService.action.NOTIFY_UNREAD");
				NewsManager.instance.startService(intent);
				showNews();
			}
		})
		.setNegativeButton(R.string.no, null)
		.create();
		dialog.show();
	}
	
	public void lockMessage(int position) {
		News news = (News)mAdapter.getItem(position);
		String where = "_id=" + news.getId();
		ContentValues values = new ContentValues();
		// Toggles the stored flag: locked rows get 0, unlocked rows get 1.
		if(news.isLocked()){
			values.put("locked", 0);
		}else{
			values.put("locked", 1);
		}
		int count = getContentResolver().update(NewsProvider.CONTENT_URI, values, where, null);
		// The list is reloaded only when the update matched a row.
		if(count > 0){
			showNews();
		}
	}
	
	private static class MyComparator implements Comparator<News> {
		/**
		 * Orders by date, newest first. For example, with object1 at 1000 ms and object2 at 2000
		 * ms, compareTo gives a negative result, so 1 is returned and object2 sorts ahead. Equal
		 * dates return 0, and Collections.sort is stable, so such rows keep their cursor order.
		 */
		public int compare(News object1, News object2) {
			int order = 0;
			int result;
			Date o1 = object1.getDate();
			Date o2 = object2.getDate();
			result = o1.compareTo(o2);
			if (result != 0) {
				if (result < 0) {
					order = 1;
				} else if (result > 0) {
					order = -1;
				}
			}
			return order;
		}
	}

	public void replaceList() {
		// Sorts a copy, then refills the same mNewsList instance, so any holder of that reference
		// sees the new order.
		List<News> sortedNewsList = new ArrayList<News>();
		for (int i = 0; i < mNewsList.size(); i++) {
			News news = mNewsList.get(i);
			sortedNewsList.add(news);
		}
		Collections.sort(sortedNewsList, new MyComparator());
		mNewsList.clear();
		mNewsList.addAll(sortedNewsList);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
		// changeCursor closes the previous cursor, releasing it while stopped; onResume loads a
		// fresh one.
		mAdapter.changeCursor(null);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
	}
	
	private class NewsContentObserver extends ContentObserver {

		public NewsContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getNews();
			MyAdapter adapter = (MyAdapter) mListView.getAdapter();
			adapter.setData(mNewsList);
			adapter.notifyDataSetChanged();
			setTitle();

		}
		
	}

	
	
	/**
	 * Cancelling the pending loader means a cancelled AsyncTask never reaches onPostExecute; its
	 * cursor is closed in onCancelled. Only the latest query is handed to the adapter.
	 */
	public void loadNews() {
        if (mLoader != null) {
            mLoader.cancel(true);
        }
        mLoader = new NewsLoader();
        mLoader.execute();
	}
	
	/**
	 * NewsLoader 
	 * 加载消息列表
	 */
	private class NewsLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor c = getContentResolver().query(NewsProvider.CONTENT_URI, null, 
					null, null, "_id DESC");
			// Rewinds the cursor to before the first row before it is handed to the adapter.
			c.moveToPosition(-1);
			return c;
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			if (result != null) {
				mAdapter.changeCursor(result);
				setTitle();
			}
			// Checked even when the query returned null, so an adapter with no cursor also shows
			// the empty-list text.
			if(mAdapter.getCount() == 0){
				emptyText.setText(R.string.list_empty);
			}
		}

		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				// A task cancelled after its query finished still owns a cursor that no adapter
				// will take, so it is closed here.
				result.close();
			}
		}
	}
	
	private class MutiChoice implements AbsListView.MultiChoiceModeListener{
		private LayoutInflater mInflater = null;
		private Context context = null;
		private View mMultiSelectActionBarView;
		private TextView mSelectedConvCount;

		public MutiChoice(Context context){
			this.context = context;
	        mInflater = LayoutInflater.from(context);
		}
		
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Each new action mode starts with no recorded selection, matching the list's cleared
			// checks.
			mSelectedDeleteItems.clear();
			getMenuInflater().inflate(R.menu.notes_multi_select_menu, menu);
			// The custom title view is inflated once and reused by later action modes.
			if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = mInflater.inflate(R.layout.news_list_multi_select_actionbar, null);
                mSelectedConvCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.selected_conv_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            ((TextView)mMultiSelectActionBarView.findViewById(R.id.title)).setText(R.string.select_news);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Fallback in case the mode is prepared before onCreateActionMode has built the custom
			// view.
			if (mMultiSelectActionBarView == null) {
                ViewGroup v = (ViewGroup)mInflater.inflate(R.layout.news_list_multi_select_actionbar, null);
                mode. setCustomView(v);
                mSelectedConvCount = (TextView) v.findViewById(R.id.selected_conv_count);
            }
			return true;
		}
		
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
		        case R.id.black_menu_delete:  // 删除
		        	// The locked-row dialog and the per-row unread notification appear only when
		        	// exactly one row is checked; with several, one notification follows the loop.
		        	boolean showLockDialog = mSelectedDeleteItems.size() == 1;
		        	// The positions stay valid for the whole loop because the cursor is only
		        	// replaced by showNews in onDestroyActionMode, after mode.finish().
		        	for(int id: mSelectedDeleteItems){
						deleteNewsData(id, showLockDialog);
					}
		        	if(!showLockDialog){
		        		Intent intent = new Intent(NewsManager.instance, NewsService.class);
		        		intent.setAction("com.news.service.NewsService.action.NOTIFY_UNREAD");
		        		NewsManager.instance.startService(intent);
		        	}
		        	mode.finish();
		            break;
		            
		        default:
		            break; 
		        }
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Runs whether the mode ended by delete or by dismissal, so the list is reloaded
			// either way.
			showNews();
			mSelectedDeleteItems.clear();
		}
		  
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {  
	        // Boxed as Integer so that remove below calls List.remove(Object) and drops the
	        // matching value. An int argument would select remove(int) and drop by index instead,
	        // e.g. unchecking position 5 would then remove the sixth entry.
	        Integer selected = new Integer(position);
	        // The displayed count comes from the ListView, not from mSelectedDeleteItems.
	        int checkedCount = getListView().getCheckedItemCount();
	        mSelectedConvCount.setText(Integer.toString(checkedCount));
	        if(checked){
				mSelectedDeleteItems.add(selected);
			}else{
				mSelectedDeleteItems.remove(selected);
			}
		}
	}
}
