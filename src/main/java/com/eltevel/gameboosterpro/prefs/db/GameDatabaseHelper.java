/*
 * Creates and versions the SQLite file Game.db, which holds one table of package names, each
 * tagged with GAME_OR_APP text. SQLiteOpenHelper calls onCreate the first time the file is opened,
 * and onUpgrade when the version passed to super (1) is raised.
 */
package com.eltevel.gameboosterpro.prefs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GameDatabaseHelper extends SQLiteOpenHelper {
    public GameDatabaseHelper(Context context) {
        super(context,"Game.db",null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table game_or_app_table " +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "PACKAGE_NAME TEXT," +
                "GAME_OR_APP TEXT)");
    }

    /**
     * No uniqueness constraint exists, so the same package can be stored in several rows; it
     * returns false only when insert reports -1.
     */
    public boolean insertRecord(String packageName,String gameOrApp){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("PACKAGE_NAME",packageName);
        contentValues.put("GAME_OR_APP",gameOrApp);
        long result = db.insert("game_or_app_table",null,contentValues);
        return result != -1;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every stored row before onCreate rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS game_or_app_table");
        onCreate(db);
    }
}
