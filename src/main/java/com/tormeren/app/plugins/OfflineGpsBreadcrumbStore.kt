/*
 * Keeps GPS breadcrumb points in a local SQLite queue so they survive while the device is offline.
 * Callers insert points, read pending batches oldest first with getUnsynced, then pass the
 * delivered ids to markSynced or deleteByIds. markSynced also purges synced rows that are older
 * than the retention window. Every public method is @Synchronized on the helper instance, so calls
 * from different threads run one at a time, and each insert trims the table to a fixed cap.
 */
package com.tormeren.app.plugins

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Fila local de breadcrumbs GPS pendentes de sincronização, persistida em SQLite.
 */
class OfflineGpsBreadcrumbStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION,
) {
    /**
     * Creates the table and its index. IF NOT EXISTS lets this run again on a database that
     * already has them. Because synced defaults to 0, a new row counts as pending unless it says
     * otherwise.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE (
                id TEXT PRIMARY KEY,
                company_id TEXT NOT NULL,
                driver_id TEXT NOT NULL,
                lat REAL NOT NULL,
                lng REAL NOT NULL,
                accuracy_m REAL NOT NULL,
                speed_kmh REAL NOT NULL,
                heading_deg REAL,
                battery_pct INTEGER,
                provider TEXT NOT NULL,
                recorded_at TEXT NOT NULL,
                recorded_ms INTEGER NOT NULL,
                synced INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // The (synced, recorded_ms) index matches both the pending, oldest-first read and the
        // eviction order used by insert.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_gps_synced_ms ON $TABLE (synced, recorded_ms ASC)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Migração v1 → v2: copia os dados para uma nova tabela, trocando
            // heading_deg = 0 por NULL nas linhas com speed < 2.8 km/h, e
            // substitui a tabela antiga pela nova.
            db.beginTransaction()
            // If any step throws, endTransaction runs without setTransactionSuccessful, so the
            // whole copy rolls back and the v1 table stays as it was.
            try {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS ${TABLE}_v2 (
                        id TEXT PRIMARY KEY,
                        company_id TEXT NOT NULL,
                        driver_id TEXT NOT NULL,
                        lat REAL NOT NULL,
                        lng REAL NOT NULL,
                        accuracy_m REAL NOT NULL,
                        speed_kmh REAL NOT NULL,
                        heading_deg REAL,
                        battery_pct INTEGER,
                        provider TEXT NOT NULL,
                        recorded_at TEXT NOT NULL,
                        recorded_ms INTEGER NOT NULL,
                        synced INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent(),
                )
                // Example: speed 1.5 with heading 0 becomes NULL, speed 3.0 with heading 0 stays
                // 0, and speed 1.5 with heading 90 stays 90. A row whose heading is already NULL
                // stays NULL, because NULL = 0 is not true.
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO ${TABLE}_v2 (
                        id, company_id, driver_id, lat, lng, accuracy_m, speed_kmh,
                        heading_deg, battery_pct, provider, recorded_at, recorded_ms, synced
                    )
                    SELECT id, company_id, driver_id, lat, lng, accuracy_m, speed_kmh,
                           CASE WHEN speed_kmh < 2.8 AND heading_deg = 0 THEN NULL ELSE heading_deg END,
                           battery_pct, provider, recorded_at, recorded_ms, synced
                    FROM $TABLE
                    """.trimIndent(),
                )
                db.execSQL("DROP TABLE IF EXISTS $TABLE")
                db.execSQL("ALTER TABLE ${TABLE}_v2 RENAME TO $TABLE")
                // Dropping the old table also dropped its index, and the new table never had one,
                // so the index must be built again after the rename.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_gps_synced_ms ON $TABLE (synced, recorded_ms ASC)",
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } else {
            onCreate(db)
        }
    }

    /**
     * CONFLICT_REPLACE means inserting an existing id overwrites the whole row, including its
     * synced flag. The cap then deletes COUNT minus MAX_STORED_ROWS rows, and MAX(0, …) keeps the
     * LIMIT from going negative under the cap. Example: with 10,003 rows, 2 of them synced, the 2
     * synced rows go first and then the oldest pending one. Once 10,000 pending rows pile up,
     * pending points start to be lost.
     */
    @Synchronized
    fun insert(point: OfflineGpsBreadcrumb) {
        val values = ContentValues().apply {
            put("id", point.id)
            put("company_id", point.companyId)
            put("driver_id", point.driverId)
            put("lat", point.lat)
            put("lng", point.lng)
            put("accuracy_m", point.accuracyMeters)
            put("speed_kmh", point.speedKmh)
            // Writes an explicit NULL instead of 0, so a missing heading is stored the same way
            // the v2 migration stores one.
            if (point.headingDeg != null) put("heading_deg", point.headingDeg) else putNull("heading_deg")
            if (point.batteryPct != null) put("battery_pct", point.batteryPct) else putNull("battery_pct")
            put("provider", point.provider)
            put("recorded_at", point.recordedAtIso)
            put("recorded_ms", point.recordedAtMs)
            put("synced", if (point.synced) 1 else 0)
        }
        writableDatabase.insertWithOnConflict(
            TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Limita a tabela a MAX_STORED_ROWS, apagando primeiro os sincronizados e os mais antigos.
        writableDatabase.execSQL(
            """
            DELETE FROM $TABLE
            WHERE id IN (
                SELECT id FROM $TABLE
                ORDER BY synced DESC, recorded_ms ASC
                LIMIT MAX(0, (SELECT COUNT(*) FROM $TABLE) - $MAX_STORED_ROWS)
            )
            """.trimIndent(),
        )
    }

    @Synchronized
    fun getUnsynced(limit: Int = 50, companyId: String? = null, driverId: String? = null): List<OfflineGpsBreadcrumb> {
        // A limit of 0 or below becomes 1, and a limit of 500 becomes 200.
        val safeLimit = limit.coerceIn(1, 200)
        val rows = mutableListOf<OfflineGpsBreadcrumb>()
        val where = StringBuilder("synced = 0")
        val args = mutableListOf<String>()
        // A blank filter is ignored rather than matched, and filter values are trimmed before
        // binding.
        if (!companyId.isNullOrBlank()) {
            where.append(" AND company_id = ?")
            args += companyId.trim()
        }
        if (!driverId.isNullOrBlank()) {
            where.append(" AND driver_id = ?")
            args += driverId.trim()
        }
        // The limit is bound to the last ? placeholder, so it must be added after the filter
        // arguments to keep the positions in order.
        args += safeLimit.toString()
        readableDatabase.rawQuery(
            """
            SELECT id, company_id, driver_id, lat, lng, accuracy_m, speed_kmh,
                   heading_deg, battery_pct, provider, recorded_at, recorded_ms, synced
            FROM $TABLE
            WHERE $where
            ORDER BY recorded_ms ASC
            LIMIT ?
            """.trimIndent(),
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The cursor indexes follow the order of the SELECT list. Changing that list means
                // changing these numbers.
                rows += OfflineGpsBreadcrumb(
                    id = cursor.getString(0),
                    companyId = cursor.getString(1),
                    driverId = cursor.getString(2),
                    lat = cursor.getDouble(3),
                    lng = cursor.getDouble(4),
                    accuracyMeters = cursor.getFloat(5),
                    speedKmh = cursor.getFloat(6),
                    headingDeg = if (cursor.isNull(7)) null else cursor.getFloat(7),
                    batteryPct = if (cursor.isNull(8)) null else cursor.getInt(8),
                    provider = cursor.getString(9),
                    recordedAtIso = cursor.getString(10),
                    recordedAtMs = cursor.getLong(11),
                    synced = cursor.getInt(12) == 1,
                )
            }
        }
        return rows
    }

    /**
     * Returns how many rows were actually updated, and an unknown id adds 0. The updates and the
     * retention purge commit together in one transaction, or not at all.
     */
    @Synchronized
    fun markSynced(ids: List<String>): Int {
        if (ids.isEmpty()) return 0
        var count = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues().apply { put("synced", 1) }
            ids.forEach { id ->
                count += db.update(TABLE, values, "id = ?", arrayOf(id))
            }
            // The cutoff uses recorded_ms, not the time of sync. So a point recorded three days
            // ago and marked synced in this call is deleted at once by the next line.
            val cutoffMs = System.currentTimeMillis() - RETENTION_SYNCED_MS
            db.delete(TABLE, "synced = 1 AND recorded_ms < ?", arrayOf(cutoffMs.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return count
    }

    /**
     * Remove os pontos com os IDs informados e retorna quantos foram apagados.
     */
    @Synchronized
    fun deleteByIds(ids: List<String>): Int {
        if (ids.isEmpty()) return 0
        var count = 0
        val db = writableDatabase
        // All deletes commit together. The returned count only includes ids that existed, so a
        // duplicate id counts once.
        db.beginTransaction()
        try {
            ids.forEach { id ->
                count += db.delete(TABLE, "id = ?", arrayOf(id))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return count
    }

    /**
     * Uses the same blank-ignoring, trimmed filters as getUnsynced. It passes null selection
     * arguments when there are no filters, and returns 0 if the cursor has no row.
     */
    @Synchronized
    fun countUnsynced(companyId: String? = null, driverId: String? = null): Int {
        val where = StringBuilder("synced = 0")
        val args = mutableListOf<String>()
        if (!companyId.isNullOrBlank()) {
            where.append(" AND company_id = ?")
            args += companyId.trim()
        }
        if (!driverId.isNullOrBlank()) {
            where.append(" AND driver_id = ?")
            args += driverId.trim()
        }
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE WHERE $where",
            if (args.isEmpty()) null else args.toTypedArray(),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getInt(0)
            }
        }
        return 0
    }

    /**
     * Returns the number of rows removed and leaves pending rows untouched.
     */
    @Synchronized
    fun clearSynced(): Int = writableDatabase.delete(TABLE, "synced = 1", null)

    /**
     * Removes pending rows as well, so points that were never delivered are lost.
     */
    @Synchronized
    fun clearAll(): Int = writableDatabase.delete(TABLE, null, null)

    companion object {
        private const val DB_NAME = "teachermap_gps_offline.db"
        private const val DB_VERSION = 2 // v2: corrige heading_deg 0f→NULL
        private const val TABLE = "gps_breadcrumbs"
        // The row cap that insert enforces, counting synced and pending rows together.
        private const val MAX_STORED_ROWS = 10_000
        // 2 days, which is 172,800,000 ms, measured against recorded_ms in markSynced.
        private const val RETENTION_SYNCED_MS = 2 * 24 * 60 * 60 * 1000L
    }
}
