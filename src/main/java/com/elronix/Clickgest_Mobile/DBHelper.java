package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Scanner;

/**
 * The local cache of screen definitions: tables pantallas and checksum, made from res/raw/raskdb
 * the first time the database is opened.
 */
public class DBHelper extends SQLiteOpenHelper {

	SQLiteDatabase myDataBase;
	Context mcontext;

	DBHelper(Context context, Main mainact) {
		// The version stays 1; raising it would call onUpgrade, which leaves the existing tables
		// as they are.
		super(context, "raskdb", null, 1);
		mcontext=context;
	}

	/**
	 * Runs only when the database file does not exist yet. The script is split at every ';', so no
	 * statement in it may hold a ';' inside a literal.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// one statement per ';'
		Scanner sql=new Scanner(mcontext.getResources().openRawResource(R.raw.raskdb), "UTF-8").useDelimiter(";");
		while (sql.hasNext()) {
			String sentence=sql.next().trim();
			// Skips blank pieces, such as the one after the final ';'.
			if (sentence.length()>0) db.execSQL(sentence);
		}
		sql.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		myDataBase=getWritableDatabase();
	}
}
