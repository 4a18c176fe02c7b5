/*
 * Keeps the widget's top lists in a local SQLite database: one page table and one total table each
 * for music, games and apps, all declared with the same columns. A single helper is built through
 * getInstance(Context) and later reached through either getInstance method, and store codes from
 * Constants pick the table. insertTopItem writes a TopItem's fields and optional image bytes.
 * getTops reads a slice of rows back into TopItems and decodes the stored images into bitmaps.
 * getImageBytes downloads an image and turns it into the small square PNG bytes that go in the
 * image column. onUpgrade adds the music publisher column and creates and fills the total tables
 * on older databases.
 */
package com.draralor.widget.tops.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;

import com.draralor.widget.tops.activity.TelcelTopsApp;
import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class DatabaseHelper extends SQLiteOpenHelper{

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, with the stored version and this
	 * one, the next time the database is opened on a device that already has the file.
	 */
	private static final int DATABASE_VERSION = 31;
	private static final String DATABASE_NAME = "tops_telcel_widget.db";
	
	
	// Table creation statements
	private static final String CREATE_TABLE_MUSIC_TOPS = "create table if not exists music_tops (top_id integer primary key autoincrement, "
			+ "title text not null, poster text not null, image blob null, publisher text null, link text not null, price text not null );";
	
	public static final String MUSIC_TOPS_TABLE = "music_tops";

	/**
	 * Same columns in the same order as music_tops, which lets the insert with select * below copy
	 * rows across by position, top_id values included.
	 */
	private static final String CREATE_TABLE_MUSIC_TOPS_TOTAL = "create table if not exists music_tops_total (top_id integer primary key autoincrement, "
			+ "title text not null, poster text not null, image blob null, publisher text null, link text not null, price text not null );";
	private static final String INSERT_TABLE_MUSIC_TOPS_TOTAL_REPLICATE = "insert into music_tops_total select * from music_tops;";
	private static final String CREATE_TABLE_MUSIC_TOPS_TOTAL_REPLICATE = "create table music_tops_total as select * from music_tops;";
	public static final String MUSIC_TOPS_TOTAL_TABLE = "music_tops_total";

	private static final String CREATE_TABLE_GAMES_TOPS = "create table if not exists games_tops (top_id integer primary key autoincrement, "
			+ "title text not null, poster text not null, image blob null, publisher text null, link text not null, price text not null );";
	public static final String GAMES_TOPS_TABLE = "games_tops";

	private static final String CREATE_TABLE_GAMES_TOPS_TOTAL = "create table if not exists games_tops_total (top_id integer primary key autoincrement, "
			+ "title text not null, poster text not null, image blob null, publisher text null, link text not null, price text not null );";
	private static final String INSERT_TABLE_GAMES_TOPS_TOTAL_REPLICATE = "insert into games_tops_total select * from games_tops;";
	private static final String CREATE_TABLE_GAMES_TOPS_TOTAL_REPLICATE = "create table games_tops_total as select * from games_tops;";
	public static final String GAMES_TOPS_TOTAL_TABLE = "games_tops_total";

	private static final String CREATE_TABLE_APPS_TOPS = "create table if not exists app_tops (top_id integer primary key autoincrement, "
			+ "title text not null, poster text not null, image blob null, publisher text null, link text not null, price text not null );";
	public static final String APPS_TOPS_TABLE = "app_tops";

	private static final String CREATE_TABLE_APPS_TOPS_TOTAL = "create table if not exists app_tops_total (top_id integer primary key autoincrement, "
			+ "title text not null, poster text not null, image blob null, publisher text null, link text not null, price text not null );";
	private static final String INSERT_TABLE_APPS_TOPS_TOTAL_REPLICATE = "insert into app_tops_total select * from app_tops;";
	private static final String CREATE_TABLE_APPS_TOPS_TOTAL_REPLICATE = "create table app_tops_total as select * from app_tops;";
	public static final String APPS_TOPS_TOTAL_TABLE = "app_tops_total";
	
	/**
	 * instance is set only by getInstance(Context), while helperInstance is set by the
	 * constructor, so both point at the same object once that method has run.
	 */
	private static DatabaseHelper instance;
	static DatabaseHelper helperInstance;
	
	private Context context;
	/**
	 * Holds the row id returned by the most recent insertTopItem call.
	 */
	long newRecordId;

	/**
	 * Creates the helper on the first call only; later calls return the same object and ignore
	 * their argument. The database file itself is not opened until a read or write method asks for
	 * it.
	 */
	public static DatabaseHelper getInstance(Context aContext) {
		if (instance == null) {
			instance = new DatabaseHelper(aContext);
		}
		return instance;
	}
	
	private DatabaseHelper(Context applicationContext) {
		super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = applicationContext;
		helperInstance = this;
	}
	
	/**
	 * Returns null until getInstance(Context) has built the helper.
	 */
	public static DatabaseHelper getInstance(){
		return helperInstance;
	}
	
	/**
	 * Maps a store code to its table name. A code matching none of the six constants yields null,
	 * unlike getTops, which falls back to app_tops_total.
	 */
	public static String getTableNameForStore(int store){
		String tableName = null;
		if (store == Constants.MUSIC_STORE) {
			tableName = MUSIC_TOPS_TABLE;
		} else if (store == Constants.MUSIC_STORE_TOTAL) {
			tableName = MUSIC_TOPS_TOTAL_TABLE;
		} else if (store == Constants.GAMES_STORE) {
			tableName = GAMES_TOPS_TABLE;
		} else if (store == Constants.GAMES_STORE_TOTAL) {
			tableName = GAMES_TOPS_TOTAL_TABLE;
		} else if (store == Constants.APPS_STORE) {
			tableName = APPS_TOPS_TABLE;
		} else if(store  == Constants.APPS_STORE_TOTAL){
			tableName = APPS_TOPS_TOTAL_TABLE;
		}
		return tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement uses if not exists, so running this on a database that already has some
		// of the tables only adds the missing ones; onUpgrade relies on that when it calls this
		// method.
		db.execSQL(CREATE_TABLE_MUSIC_TOPS);
		db.execSQL(CREATE_TABLE_MUSIC_TOPS_TOTAL);
		db.execSQL(CREATE_TABLE_GAMES_TOPS);
		db.execSQL(CREATE_TABLE_GAMES_TOPS_TOTAL);
		db.execSQL(CREATE_TABLE_APPS_TOPS);
		db.execSQL(CREATE_TABLE_APPS_TOPS_TOTAL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database from before 29 gets the music publisher column. The total tables are made
		// and filled from the page tables only when the database has none yet.
		if (oldVersion < 29) {
			db.execSQL("ALTER TABLE "+MUSIC_TOPS_TABLE+" ADD COLUMN publisher text null");
		}
		// Looks the music total table up in sqlite_master, where moveToFirst returning true means
		// the row exists. Its presence stands for all three total tables, since this code only
		// creates them together.
		Cursor totals = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { MUSIC_TOPS_TOTAL_TABLE });
		boolean hasTotals = totals.moveToFirst();
		totals.close();
		if (!hasTotals) {
			db.execSQL(CREATE_TABLE_MUSIC_TOPS_TOTAL);
			db.execSQL(CREATE_TABLE_GAMES_TOPS_TOTAL);
			db.execSQL(CREATE_TABLE_APPS_TOPS_TOTAL);
			// The added publisher column comes last, so select * would not line up with the
			// music total table; those music rows come with the next update.
			if (oldVersion >= 29) {
				db.execSQL(INSERT_TABLE_MUSIC_TOPS_TOTAL_REPLICATE);
			}
			// The games and apps page tables never got an added column, so their rows copy
			// straight across.
			db.execSQL(INSERT_TABLE_GAMES_TOPS_TOTAL_REPLICATE);
			db.execSQL(INSERT_TABLE_APPS_TOPS_TOTAL_REPLICATE);
			// Creates any page table that is still missing and leaves the tables already present
			// as they are.
			onCreate(db);
		}
    	
    }
	
	/**
	 * Runs one statement that returns no rows, then closes the database; the next
	 * getWritableDatabase or getReadableDatabase call opens it again.
	 */
	public void executeSQL(String sqlSentence) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sqlSentence);
		db.close();
	}

	/**
	 * recordIdCol is passed as the null column hack, which is used only when values is empty.
	 * Returns the id of the new row.
	 */
	public long insertRecord(String table, String recordIdCol, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		long recordId = db.insertWithOnConflict(table, recordIdCol, values, SQLiteDatabase.CONFLICT_NONE);
		return recordId;
	}

	/**
	 * Returns how many rows matched the where clause and were changed.
	 */
	public int updateRecord(String table, ContentValues values, String whereClause, String... whereClauseArgs) {
		SQLiteDatabase db = getWritableDatabase();
		int alteredRows = db.update(table, values, whereClause, whereClauseArgs);
		return alteredRows;
	}

	/**
	 * Reads every row of the table first just to learn whether it is empty; an empty table skips
	 * the delete and returns 0. A null where clause deletes all rows, and the number of deleted
	 * rows is returned.
	 */
	public int deleteRecord(String table, String whereClause, String... whereClauseArgs) {
		int alteredRows = 0;
		String queryNumberOfItems = "SELECT * FROM "+table;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(queryNumberOfItems, new String[]{} );
		if (cursor.getCount()!=0) {
			alteredRows = db.delete(table, whereClause, whereClauseArgs);
			cursor.close();
		} else {
			cursor.close();
		}
		return alteredRows;
	}

	/**
	 * The returned cursor stays open, and the caller must close it.
	 */
	public Cursor executeQuery(String query, String ... queryArgs) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery(query, queryArgs);
		return cur;
	}

	/**
	 * Shows the app's waiting dialog around the insert when the app instance exists. Publisher and
	 * image are only put when present, so those nullable columns otherwise stay null. Title,
	 * poster, link and price must be non-null because those columns are declared not null.
	 */
	public long insertTopItem(TopItem topItem, int storeType) {
		TelcelTopsApp tta = TelcelTopsApp.instance;
		if (tta != null) {
			tta.showWaitingDialog();
		}
		ContentValues cv = new ContentValues();
		cv.put("title", topItem.getTitle());
		cv.put("poster", topItem.getPosterUrl());
		cv.put("link", topItem.getLink());
		cv.put("price", topItem.getPrice());
		if (topItem.getPublisher() != null) {
			cv.put("publisher", topItem.getPublisher());
		}
		if (topItem.getBitmapBytes() != null) {
			cv.put("image", topItem.getBitmapBytes());
		}
		String tableName = getTableNameForStore(storeType);
		newRecordId = insertRecord(tableName, "top_id", cv);
		if (tta != null) {
			tta.hideWaitingDialog();
		}
		return newRecordId;
	}
	
	public LinkedList<TopItem> getTops(int store, int numberOfItems) {
		return getTops(store, numberOfItems, 0);
	}

	/**
	 * Any store code other than the first five reads app_tops_total.
	 */
	public LinkedList<TopItem> getTops(int store, int numberOfItems, int offset) {
		String tableName;
		if (store == Constants.MUSIC_STORE) {
			tableName = MUSIC_TOPS_TABLE;
		} else if (store == Constants.MUSIC_STORE_TOTAL) {
			tableName = MUSIC_TOPS_TOTAL_TABLE;
		} else if (store == Constants.GAMES_STORE) {
			tableName = GAMES_TOPS_TABLE;
		} else if (store == Constants.GAMES_STORE_TOTAL) {
			tableName = GAMES_TOPS_TOTAL_TABLE;
		} else if (store == Constants.APPS_STORE) {
			tableName = APPS_TOPS_TABLE;
		} else {
			tableName = APPS_TOPS_TOTAL_TABLE;
		}

		// Example: numberOfItems 10 and offset 20 skip 20 rows and return the next 10. There is no
		// ORDER BY, so which rows form a page depends on the order SQLite returns them in.
		String query = "SELECT * FROM "+tableName+" LIMIT "+numberOfItems+" OFFSET "+offset;
		SQLiteDatabase db;
		// Returns null instead of a list when the database cannot be opened; an empty table gives
		// an empty list.
		try {
			db = this.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Cursor cursor = db.rawQuery(query, new String[] {});
		LinkedList<TopItem> topItems = new LinkedList<TopItem>();
		while (cursor.moveToNext()) {
			TopItem topItem = new TopItem();
			topItem.setId(cursor.getInt(cursor.getColumnIndexOrThrow("top_id")));
			topItem.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			topItem.setPosterUrl(cursor.getString(cursor.getColumnIndexOrThrow("poster")));
			topItem.setLink(cursor.getString(cursor.getColumnIndexOrThrow("link")));
			topItem.setPrice(cursor.getString(cursor.getColumnIndexOrThrow("price")));
			// The publisher column is read for every store except MUSIC_STORE, so music page items
			// keep a null publisher even when the row has one.
			if (store!=Constants.MUSIC_STORE) {
				topItem.setPublisher(cursor.getString(cursor.getColumnIndexOrThrow("publisher")));
			}
			// Rows without stored image bytes leave the item's bitmap unset.
			byte[] imageBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
			if (imageBytes != null) {
				topItem.setBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
			}
			topItem.setStoreType(store);
			topItems.add(topItem);
		}
		cursor.close();
		return topItems;
		
	}
	
	/**
	 * Collects the image column of every music_tops row and closes the database before returning;
	 * an empty table gives an empty list.
	 */
	public List<String> getImagenBitmap(){
		
		String queryCon = "SELECT image FROM "+MUSIC_TOPS_TABLE;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(queryCon, null);
		
		List<String> images = new ArrayList<String>();
		// An empty table has no first row to read.
		if (cursor != null && cursor.moveToFirst())
        {

            do
            {
            	images.add(cursor.getString(cursor.getColumnIndex("image")));
            	
            }while(cursor.moveToNext());
        }
		
		 cursor.close();
		 db.close();
		 
		return images;
		
		
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}
	
	/**
	 * This method will return the byte array of the image, to be able to save it in the app.
	 * 
	 * @param url The url of the image.
	 * @param squareImage Whether the image is cropped to a centered square before scaling.
	 * @return byte[] The PNG bytes of the scaled image, or null if it could not be downloaded.
	 */
	public static byte[] getImageBytes(String url, boolean squareImage) {
		byte[] byteArray = null;
		String userAgent= "Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";
		AndroidHttpClient httpClient = null;
		try {
			httpClient = AndroidHttpClient.newInstance(userAgent);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			final int httpStatus = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 response with a body yields bytes. Any other status leaves the result
			// null, and any exception is printed and also gives null.
			if(httpStatus == HttpStatus.SC_OK){
				HttpEntity entity = httpResponse.getEntity();
				if(entity != null){
					// Get the image in bytes.
					byte[] imageBytes = EntityUtils.toByteArray(entity);
					// Creates a Bitmap from the bytes to process it as needed.
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					// Crops the longer side around the centre. Example: a 200 by 100 image has
					// width greater than height, so the 100 by 100 square starting at x =
					// (200-100)/2 = 50 is kept; a square image is left as is.
					if (squareImage) {
						int bmWidth = bitmap.getWidth();
						int bmHeight = bitmap.getHeight();
						if (bmWidth > bmHeight) {
							bitmap = Bitmap.createBitmap(bitmap, (bmWidth-bmHeight)/2, 0, bmHeight, bmHeight);
						} else if (bmWidth < bmHeight) {
							bitmap = Bitmap.createBitmap(bitmap, 0, (bmHeight-bmWidth)/2, bmWidth, bmWidth);
						}
					}
					// Creates a new Bitmap to cast it to Bytes. It will be the final Bitmap.
					Bitmap scaledBm = Bitmap.createScaledBitmap(bitmap, 110, 110, true);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect. Every image ends up
					// 110 by 110 pixels, stretched if the square crop was skipped.
					scaledBm.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byteArray = stream.toByteArray();
					stream.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.close();
		}
		return byteArray;
	}

}
