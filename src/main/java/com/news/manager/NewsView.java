/*
 * Shows one stored news item at a time from the news content provider and lets the user step
 * through, delete or leave them. The activity reads an "_id" extra from its intent.
 * getNewsPosition loads every provider row into mCursor and finds that row's index, and setView
 * turns the row into a News object through getNews and readNews and renders it by type. mCursor
 * and mPosition are shared state: the soft keys change mPosition or delete the current row and
 * then call setView again. The cursor stays open for the activity's lifetime and is closed in
 * onDestroy.
 */
package com.news.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.news.news.News;
import com.news.news.NormalNews;
import com.news.news.TelecomNews;
import com.news.service.NewsProvider;
import com.news.service.NewsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;

public class NewsView extends Activity implements View.OnClickListener {
    static public final boolean DEBUG = true;
    static public final String TAG = "[NewsView]";

    /**
     * Holds all provider rows, queried once in getNewsPosition and requeried after a delete; it
     * stays null if the intent id is negative.
     */
    private Cursor mCursor = null;
    private Button actionButton;
    private TextView dateView;
    private TextView textView;
    private Button mDeleteBtn, mPreviousBtn, mNextBtn, mExitBtn;
    /**
     * The item currently shown, read from the row at mPosition; deleteNews checks its lock flag.
     */
    private News mNews;
    /**
     * Index of the shown row within mCursor, not the news _id.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.news_view);

        // Views must be bound before setView writes to them.
        initVar();
        Intent i = getIntent();
        if (i != null) {
            // A missing extra gives -1, which getNewsPosition rejects, so the activity finishes at
            // once.
            int id = i.getIntExtra("_id", -1);
            mPosition = getNewsPosition(id);
            if (mPosition == -1) {
                finish();
                return;
            }
            setView(mPosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no query ran, for example for a negative id or a null intent.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    private void initVar() {
        actionButton = (Button) findViewById(R.id.view_image);
        // Starts unclickable; setCall enables it only for news that carries a number.
        actionButton.setClickable(false);
        dateView = (TextView) findViewById(R.id.view_date);
        textView = (TextView) findViewById(R.id.view_text);
        mDeleteBtn = (Button) findViewById(R.id.softKey1);
        mPreviousBtn = (Button) findViewById(R.id.softKey2);
        mNextBtn = (Button) findViewById(R.id.softKey3);
        mExitBtn = (Button) findViewById(R.id.softKey4);
        mDeleteBtn.setOnClickListener(this);
        mPreviousBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mExitBtn.setOnClickListener(this);
    }

    /**
     * @param _id
     * @return -1 is not match to news integer is view position
     */
    private int getNewsPosition(int _id) {
        if (_id < 0)
            return -1;
        String selectAll = "_id=" + _id;
        // Every row is fetched, not only the matching one, so the same cursor can be used to step
        // through all items by position.
        mCursor = getContentResolver().query(NewsProvider.CONTENT_URI, null, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                // Linear scan: for ids 4, 9 and 12 in cursor order, asking for 9 returns position
                // 1. The open cursor is kept in mCursor either way.
                int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
                if (id == _id) {
                    return mCursor.getPosition();
                }
            } while (mCursor.moveToNext());
        }
        return -1;
    }

    private void setView(int position) {
        // getNews also leaves mCursor on this row, which deleteDatabases later reads its _id from.
        mNews = getNews(position);
        if (mNews == null) {
            finish();
        } else {
            if (DEBUG)
                Log.i(TAG, "setView news.getType = " + mNews.getType());
            // Other types are still marked read and counted, but nothing type-specific is drawn
            // for them.
            if ("com.news.type.normal".equals(mNews.getType())) {
                NormalNews normalNews = (NormalNews) mNews;
                setNormalView(normalNews);
            } else if ("com.news.type.telecom".equals(mNews.getType())) {
                TelecomNews telecomNews = (TelecomNews) mNews;
                setTelecomView(telecomNews);
            }

            setState(mNews);
            NewsService.notifyLauncherShortCut(this);

            // With a single row both navigation keys are disabled, since wrapping would only show
            // the same item again.
            if (mCursor.getCount() == 1) {
                mPreviousBtn.setEnabled(false);
                mNextBtn.setEnabled(false);
            } else {
                mPreviousBtn.setEnabled(true);
                mNextBtn.setEnabled(true);
            }

            // notify update unread message count
            Intent service = new Intent(this, NewsService.class);
            service.setAction("com.news.service.NewsService.action.NOTIFY_UNREAD");
            startService(service);
        }
    }

    private void setNormalView(NormalNews news) {
        // When the text format is HTML and a file exists, neither branch below runs and the text
        // view keeps its previous contents.
        int msgFormat = news.getMsgFormat();
        // formats 6 and 7 open the news url in a browser
        if (msgFormat == News.MSG_HAS_URL || msgFormat == News.MSG_HAS_NUMBER_AND_URL) {
            String url = news.getUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                this.startActivity(intent);
                // The activity closes only when the browser starts. If no activity handles the
                // URL, the error is logged and the title and call button are still set up below.
                finish();
            } catch (ActivityNotFoundException e) {
                if (DEBUG)
                    Log.e(TAG, "url = " + url + " is illegal");
            }
        } else if (news.getTextFormat() != News.FORMAT_HTML || news.getFile() == null) {
            if (news.getTextFormat() == News.FORMAT_TEXT && news.getFile() != null) {
                StringBuffer sb = new StringBuffer();
                try (BufferedReader br = new BufferedReader(new FileReader(news.getFile()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line terminators, so the lines are joined with no
                        // separator. On any error the stack trace is printed and the empty text
                        // is shown.
                        sb.append(line);
                    }
                    textView.setText(sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    textView.setText(R.string.text_empty);
                }
            } else {
                // Also used for text news whose file was missing, because readNews drops files
                // that do not exist.
                textView.setText(R.string.text_empty);
            }
        }

        setTitle(news);
        setCall(news);
    }

    private void setTelecomView(TelecomNews news) {
        int autoLink = news.getAutoLink();
        String linkUri = news.getLinkUri();
        String content = null;
        if (linkUri != null) {
            // If no activity can open the link, the news is switched to manual linking and drawn
            // again. The retry skips this branch, so the recursion is at most one level deep.
            if (autoLink == News.URI_AUTO_LINK) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri));
                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (DEBUG)
                        Log.e(TAG, "url = " + linkUri + " is illegal");
                    news.setAutoLink(News.URI_MANUAL_LINK);
                    setTelecomView(news);
                }
            }
            content = news.getContent();
            String newsContent;
            if (content != null) {
                // The link is shown under the content, on its own line.
                newsContent = content + "\n" + linkUri;
            } else {
                newsContent = linkUri;
            }
            textView.setText(newsContent);
        } else {
            content = news.getContent();
            textView.setText(content);
        }
        setTitle(news);
    }

    private News getNews(int position) {
        News news = null;
        // moveToPosition returns false for an index outside the cursor, for example after the last
        // row is deleted. A null result makes setView finish.
        if (mCursor.moveToPosition(position)) {
            news = readNews(mCursor);
        }
        return news;
    }

    private News readNews(Cursor c) {
        // Columns are looked up by name, so the provider's projection must include every column
        // read here, including the subtype-specific ones.
        int id = c.getInt(c.getColumnIndex("_id"));
        String type = c.getString(c.getColumnIndex("type"));
        String title = c.getString(c.getColumnIndex("title"));
        String content = c.getString(c.getColumnIndex("content"));
        String filePath = c.getString(c.getColumnIndex("file"));
        String readState = c.getString(c.getColumnIndex("readState"));
        int lockInt = c.getInt(c.getColumnIndex("locked"));
        long time = c.getLong(c.getColumnIndex("date"));
        Date date = new Date(time);
        File file = null;
        if (filePath != null) {
            file = new File(filePath);
        }
        boolean locked = false;
        // Only the value 1 counts as locked; any other value reads as unlocked.
        if (lockInt == 1) {
            locked = true;
        }
        // A type that is neither normal nor telecom stays a plain News with only the shared fields
        // below.
        News news = new News();
        if (type != null && type.equals("com.news.type.normal")) {
            NormalNews normalNews = new NormalNews();
            int msgFormat = c.getInt(c.getColumnIndex("messageFormat"));
            // The column name "textFormate" is used as it stands and must match the provider's
            // column.
            int textFormat = c.getInt(c.getColumnIndex("textFormate"));
            String url = c.getString(c.getColumnIndex("url"));
            String number = c.getString(c.getColumnIndex("number"));
            normalNews.setMsgFormat(msgFormat);
            normalNews.setTextFormat(textFormat);
            // Empty strings are treated like null, so the url and number stay unset.
            if (url != null && url.length() > 0)
                normalNews.setUrl(url);
            if (number != null && number.length() > 0)
                normalNews.setNumber(number);
            news = normalNews;
        } else if ("com.news.type.telecom".equals(type)) {
            TelecomNews telecomNews = new TelecomNews();
            int autoLink = c.getInt(c.getColumnIndex("autoLink"));
            String linkUri = c.getString(c.getColumnIndex("linkUri"));
            String msgType = c.getString(c.getColumnIndex("msgType"));
            telecomNews.setAutoLink(autoLink);
            telecomNews.setLinkUri(linkUri);
            telecomNews.setType(type);
            telecomNews.setMsgType(msgType);
            news = telecomNews;
        }

        // Shared fields are set after the subtype is chosen so that they apply whichever object
        // was created.
        news.setId(id);
        news.setType(type);
        news.setTitle(title);
        news.setContent(content);
        news.setDate(date);
        news.setReadState(readState);
        news.setLocked(locked);
        // A path whose file no longer exists leaves the file unset, so setNormalView shows the
        // empty text.
        if (file != null && file.exists()) {
            news.setFile(file);
        }
        return news;
    }

    private void setTitle(NormalNews news) {
        // formats 5 and 7 carry a phone number to call
        if (news.getMsgFormat() == News.MSG_HAS_NUMBER
                || news.getMsgFormat() == News.MSG_HAS_NUMBER_AND_URL) {
            actionButton.setBackgroundResource(R.drawable.ic_call);
            actionButton.setText(R.string.call);
        } else {
            actionButton.setBackgroundResource(R.drawable.new_message);
            actionButton.setText(null);
        }

        Date date = news.getDate();
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        // Date and time use the device's locale formats and are separated by a tab.
        dateView.setText(dateFormat.format(date) + "\t" + timeFormat.format(date));
    }

    private void setTitle(TelecomNews news) {
        // The message type must be non-null. An unmatched type keeps whatever background the
        // button already had.
        String msgType = news.getMsgType();
        if (msgType.equals("order"))
            actionButton.setBackgroundResource(R.drawable.ic_order);
        else if (msgType.equals("advertise"))
            actionButton.setBackgroundResource(R.drawable.ic_advertise);
        else if (msgType.equals("consult"))
            actionButton.setBackgroundResource(R.drawable.ic_consult);
        else if (msgType.equals("besttone"))
            actionButton.setBackgroundResource(R.drawable.ic_besttone);
        else if (msgType.equals("weather"))
            actionButton.setBackgroundResource(R.drawable.ic_weather);
        else if (msgType.equals("scrollbar"))
            actionButton.setBackgroundResource(R.drawable.ic_scrollbar);

        actionButton.setClickable(false);
        actionButton.setText(null);

        Date date = news.getDate();
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        dateView.setText(dateFormat.format(date) + "\t" + timeFormat.format(date));
    }

    private void setCall(NormalNews news) {
        // Formats 5 and 7 make the action button dial the news number; other formats leave it
        // unclickable. The activity finishes once the dialer starts.
        if (news.getMsgFormat() == News.MSG_HAS_NUMBER
                || news.getMsgFormat() == News.MSG_HAS_NUMBER_AND_URL) {
            actionButton.setClickable(true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the number when it is clicked, from the news object it
                    // was created with.
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + news.getNumber()));
                    try {
                        NewsView.this.startActivity(i);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        if (DEBUG)
                            Log.e(TAG, "url = " + news.getNumber() + " is illegal");
                    }
                }
            });
        } else {
            actionButton.setClickable(false);
        }
    }

    /**
     * 
     * @return true for success
     */
    private boolean setState(News news) {
        int id = news.getId();
        ContentValues values = new ContentValues();
        // Only the read flag changes. The caller ignores the returned success value.
        values.put("readState", "readed");
        String where = "_id=" + id;
        int count = getContentResolver().update(NewsProvider.CONTENT_URI, values, where, null);
        return count > 0;
    }

    private void viewPrevious() {
        // Moves to the following cursor row and wraps from the last row to 0; with 3 rows,
        // position 2 goes to 0.
        mPosition++;
        if (mPosition >= mCursor.getCount()) {
            mPosition = 0;
        }
        setView(mPosition);
    }

    private void viewNext() {
        // Moves to the preceding cursor row and wraps from 0 to the last row; with 3 rows,
        // position 0 goes to 2.
        mPosition--;
        if (mPosition < 0) {
            mPosition = mCursor.getCount() - 1;
        }
        setView(mPosition);
    }

    private boolean deleteDatabases() {
        // Relies on mCursor still being on the row setView last read.
        int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
        String where = "_id=" + String.valueOf(id);
        int count = getContentResolver().delete(NewsProvider.CONTENT_URI, where, null);
        return count > 0;
    }

    private void deleteNews() {
        // Locked news is never deleted; the user gets an explanation instead.
        if (mNews.isLocked()) {
            showLockedDialog();
        } else if (deleteDatabases()) {
            // When the last row is deleted, the view wraps to the first. Otherwise the same index
            // now points at the row that followed the deleted one. With 3 rows, deleting position
            // 2 shows position 0.
            if (mPosition == mCursor.getCount() - 1) {
                mPosition = 0;
            }
            // The requery refreshes the row count and positions before setView reads them. If the
            // cursor is now empty, getNews returns null and the activity finishes.
            mCursor.requery();
            setView(mPosition);
        }
    }

    private void showDeleteDialog() {
        // Deletion runs only after the user confirms; choosing "no" just closes the dialog.
        Dialog dialog = new AlertDialog.Builder(NewsView.this).setTitle(R.string.delete)
                .setMessage(R.string.delete_news)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNews();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
        dialog.show();
    }

    private void showLockedDialog() {
        String title = mNews.getTitle();
        // The locked_message string is expected to hold one format slot for the title.
        String message = String.format(getString(R.string.locked_message), title);
        Dialog dialog = new AlertDialog.Builder(NewsView.this).setTitle(R.string.locked_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Soft keys 1 to 4 are delete (after confirmation), previous, next and exit.
        switch (view.getId()) {
            // Both navigation keys call setView, which marks the newly shown item read.
            case R.id.softKey1:
                showDeleteDialog();
                break;
            case R.id.softKey2:
                viewPrevious();
                break;
            case R.id.softKey3:
                viewNext();
                break;
            case R.id.softKey4:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both key handlers only delegate, so key handling is the platform default.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

}
