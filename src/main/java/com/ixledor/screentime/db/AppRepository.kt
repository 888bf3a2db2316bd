/*
 * Keeps one SQLiteOpenHelper per application context whose single log table holds timestamped
 * messages: addLog inserts with the current time and deleteOldData removes rows by that same time.
 */
package com.ixledor.screentime.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.concurrent.TimeUnit

/** The app's SQLite store of log lines. */
class AppRepository private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "screentime.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, message TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun addLog(message: String) {
        val values = ContentValues()
        values.put("time", System.currentTimeMillis())
        values.put("message", message)
        writableDatabase.insert("log", null, values)
    }

    /** Drops the log lines older than 7 days; returns how many went. */
    fun deleteOldData(): Int {
        // Seven days is 604,800,000 ms, so the cutoff is now minus that.
        val limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        return writableDatabase.delete("log", "time < ?", arrayOf(limit.toString()))
    }

    companion object {
        private var instance: AppRepository? = null

        @Synchronized
        fun getInstance(context: Context): AppRepository {
            val app = context.applicationContext
            // Built from the application context, so an activity passed in is not held, and
            // rebuilt only when that context differs.
            if (instance?.context != app) instance = AppRepository(app)
            return instance!!
        }
    }
}
