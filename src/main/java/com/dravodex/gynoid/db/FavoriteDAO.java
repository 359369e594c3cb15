/*
 * Stores favorited keys in the favorites table, tagged with a numeric type, through one shared
 * instance whose statements are compiled once on the DBOpenHelper connection. replaceFavorites
 * swaps a whole type's set, setFavoriteStatus toggles a single key, isFavorited checks membership
 * and wipe clears everything. Each write runs in its own transaction and logs a failure instead of
 * throwing it.
 */
package com.dravodex.gynoid.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class FavoriteDAO {
    /**
     * Stored in favorite_type; replaceFavorites deletes and rebuilds one type at a time.
     */
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_MUSIC = 2;
    
    private static final String tableName = "favorites";
    private static final String[] tableColumns = new String[] {
        "_id", "favorite_key", "favorite_type"
    };

    private final static String WIPE_FAVORITES =
            "DELETE FROM favorites";
    private final static String INSERT_FAVORITE =
            "INSERT INTO favorites(favorite_key, favorite_type) VALUES(?, ?)";
    private final static String DELETE_FAVORITE_WITH_KEY =
            "DELETE FROM favorites WHERE favorite_key=?";
    private final static String DELETE_FAVORITE_TYPE =
            "DELETE FROM favorites WHERE favorite_type=?";
    
    private static FavoriteDAO instance = null;
    
    private SQLiteDatabase db;
    private SQLiteStatement insertFavoriteStatement;
    private SQLiteStatement deleteFavoriteWithKeyStatement;
    private SQLiteStatement deleteFavoriteTypeStatement;
    
    
    public static FavoriteDAO getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteDAO(context.getApplicationContext());
        }
        return instance;
    }
    
    
    private FavoriteDAO(Context context) {
        db = DBOpenHelper.getDB(context);

        insertFavoriteStatement = db.compileStatement(INSERT_FAVORITE);
        deleteFavoriteTypeStatement = db.compileStatement(DELETE_FAVORITE_TYPE);
        deleteFavoriteWithKeyStatement = db.compileStatement(DELETE_FAVORITE_WITH_KEY);
    }
    
    
    /**
     * Matches on the key alone, so a key counts as favorited whatever its type.
     */
    public boolean isFavorited(String favoriteKey) {
        Cursor cursor = db.query(tableName, tableColumns, "favorite_key = ?", new String[] {favoriteKey}, null, null, null);
        boolean result = (cursor.getCount() > 0);
        cursor.close();
        
        return result;
    }
    
    
    /**
     * The delete and the inserts share one transaction, so a failure restores the previous set. An
     * empty list clears the type, duplicate keys collapse to one row, and a key already stored
     * under another type is ignored by the table's IGNORE rule and keeps that type.
     */
    public void replaceFavorites(ArrayList<String> favoriteKeys, int favoriteType) {
        db.beginTransaction();
        try {
            // Get rid of the current favorites
            deleteFavoriteTypeStatement.bindLong(1, favoriteType);
            deleteFavoriteTypeStatement.execute();
            
            for (String favoriteKey : favoriteKeys) {
                // Add the favorite back in
                insertFavoriteStatement.bindString(1, favoriteKey);
                insertFavoriteStatement.bindLong(2, favoriteType);
                insertFavoriteStatement.execute();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Gynoid FavoriteDAO", "Replace favorites", e);
        } finally {
            db.endTransaction();
        }
    }


    
    /**
     * Removing deletes the key under any type, while adding a key that already exists does nothing
     * and leaves its original type.
     */
    public void setFavoriteStatus(String favoriteKey, int favoriteType, boolean status) {
        db.beginTransaction();
        try {
            if (status) {
                insertFavoriteStatement.bindString(1, favoriteKey);
                insertFavoriteStatement.bindLong(2, favoriteType);
                insertFavoriteStatement.execute();
            } else {
                deleteFavoriteWithKeyStatement.bindString(1, favoriteKey);
                deleteFavoriteWithKeyStatement.execute();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Gynoid FavoriteDAO", "Set Favorite Status", e);
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Unlike replaceFavorites, this removes rows of every type.
     */
    public void wipe() {
        db.beginTransaction();
        try {
            // Get rid of the current favorites
            db.execSQL(WIPE_FAVORITES);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Gynoid FavoriteDAO", "wipe", e);
        } finally {
            db.endTransaction();
        }
    }
}
