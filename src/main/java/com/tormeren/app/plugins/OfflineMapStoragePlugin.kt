package com.tormeren.app.plugins

import android.os.StatFs
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Plugin لتخزين حِزم خرائط .pmtiles داخل filesDir/maps وتقديمها عبر خادم HTTP محلي على 127.0.0.1
// يدعم طلبات HTTP Range (206 Partial Content).
@CapacitorPlugin(name = "OfflineMapStorage")
class OfflineMapStoragePlugin : Plugin() {

    // SupervisorJob + IO dispatcher — عمليات التحميل والتحقق والقراءة الطويلة تعمل في الخلفية خارج الـ MainThread.
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // خرائط إلغاء التحميلات الجارية: fileName -> AtomicBoolean لكل عملية تحميل نشطة.
    // يُستخدم بواسطة cancelDownload() و deletePack() لقطع عملية التحميل فوراً.
    private val activeCancellations = ConcurrentHashMap<String, AtomicBoolean>()

    // خريطة "تنظيف الجزء بعد الإلغاء": تحدد هل يُحذف الملف .downloading بعد الإلغاء أم يُحفظ لاستئناف لاحق.
    // تُضبط من cancelDownload/deletePack عند removePartial=true.
    private val removePartialOnCancel = ConcurrentHashMap<String, AtomicBoolean>()

    // قفل لكل fileName لمنع تحميلين متزامنين لنفس الهدف وتعارض الإلغاء/الحذف مع التنزيل.
    private val fileLocks = ConcurrentHashMap<String, Any>()

    // قفل كتابة ملف الفهرس JSON (اسم_الملف -> بيانات الحزمة).
    private val indexLock = Any()

    // خادم tiles المحلي (null إن لم يكن مُشغَّلاً).
    @Volatile
    private var localServer: LocalPmtilesRangeServer? = null

    // قفل تشغيل/إيقاف خادم tiles المحلي لمنع Race Condition عند تشغيله مرتين في نفس اللحظة.
    private val serverLock = Any()

    /**
     * Returns one shared monitor per file name. If two threads race, putIfAbsent keeps the first
     * object inserted and both callers get that object, so synchronized blocks on the same name
     * always exclude each other. Entries are never removed, so the map grows by one object per
     * distinct name ever used.
     */
    private fun lockFor(fileName: String): Any {
        return fileLocks[fileName] ?: Any().let { fileLocks.putIfAbsent(fileName, it) ?: it }
    }

    // دليل الخرائط المعزول داخل sandbox التطبيق — لا يُعرض عبر مكتبة الملفات/الكمبيوتر.
    private fun mapsDir(): File {
        // Called before nearly every file access, so the directory is recreated lazily if it is
        // missing when a method runs.
        val dir = File(context.filesDir, MAPS_SUBDIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * The index sits beside the packs. Its name does not end in .pmtiles, so listings filtered by
     * that suffix skip it, and the server's name pattern never matches it.
     */
    private fun indexFile(): File = File(mapsDir(), INDEX_FILE_NAME)

    /**
     * Trims the name, rejects null or blank, rejects any separator or "..", then requires the
     * strict pattern. For example " area.pmtiles " becomes "area.pmtiles", "a/b.pmtiles" gives
     * null, and "x..pmtiles" gives null because of the ".." test even though the pattern alone
     * would accept it.
     */
    private fun sanitizeFileName(raw: String?): String? {
        val name = raw?.trim().orEmpty()
        if (name.isEmpty()) return null
        if (name.contains("..") || name.contains('/') || name.contains('\\')) return null
        if (!SAFE_PMTILES_FILENAME.matches(name)) return null
        return name
    }

    /**
     * downloadPackJob is blocking code with no suspension points, so cancelling the scope alone
     * would not stop a running download; setting every flag makes each loop stop at its next
     * check. Because the map is cleared here, each job's own finally later finds nothing to
     * remove.
     */
    override fun handleOnDestroy() {
        // إلغاء أي تحميل جارٍ وإيقاف الخادم المحلي.
        activeCancellations.values.forEach { it.set(true) }
        activeCancellations.clear()
        // Stopping under serverLock means a concurrent startLocalTileServer cannot install a new
        // server in between the stop and the null assignment.
        synchronized(serverLock) {
            runCatching { localServer?.stop() }
            localServer = null
        }
        ioScope.cancel()
        super.handleOnDestroy()
    }

    // ============================================================================================
    // ===================================  downloadPack  =========================================
    // ============================================================================================
    // تنزيل حزمة خريطة مع Streaming مباشر إلى القرص (لا يُحمَّل الملف بأكمله داخل الذاكرة).
    // يدعم HTTP Range Request لاستكمال التحميل، يكتب الملف مؤقتاً بلاحقة .downloading، يتحقق من
    // رأس PMTiles + SHA-256 إن وُفر، ثم ينقله إلى الملف النهائي داخل filesDir/maps. يبث progress
    // عبر notifyListeners وأخيراً يُرجع النتيجة كـ PluginCall resolve/reject.
    //
    // المدخلات:
    //   url: string          — رابط HTTPS (أو http://127.0.0.1 / http://localhost) لملف .pmtiles.
    //   fileName: string      — اسم الملف النهائي (يجب أن ينتهي بـ .pmtiles).
    //   packId: string        — اختياري، افتراضي = fileName بدون .pmtiles.
    //   expectedSha256: string — اختياري، تحقق عند نجاح الاكتمال.
    //   version: string       — اختياري (افتراضي "1.0")، يُحفظ في ملف الفهرس.
    //   resumable: boolean    — افتراضياً true (يحاول استئناف .downloading بطلب Range إن وُجد).
    // ============================================================================================
    @PluginMethod
    fun downloadPack(call: PluginCall) {
        // A missing url becomes an empty string, which then fails the scheme check below.
        val urlStr = call.getString("url")?.trim().orEmpty()
        val fileName = sanitizeFileName(call.getString("fileName"))
        if (fileName == null) {
            call.reject("اسم ملف الخريطة غير صالح (يجب أن ينتهي بـ .pmtiles)")
            return
        }
        // When packId is absent or blank, it is derived from the name, e.g. "city.pmtiles" gives
        // "city".
        val packId = call.getString("packId")?.trim().orEmpty().ifBlank { fileName.removeSuffix(".pmtiles") }
        // Lowercased here so it matches the lowercase hex from computeSha256. An empty value means
        // no checksum is verified.
        val expectedSha256 = call.getString("expectedSha256")?.trim().orEmpty().lowercase(Locale.US)
        val version = call.getString("version")?.trim().orEmpty().ifBlank { "1.0" }
        // getBoolean's result type is nullable even with a default, hence the extra elvis.
        val resumable = call.getBoolean("resumable", true) ?: true

        // Only prefixes are compared: any https URL passes, and so does plain http when it points
        // at the loopback forms.
        if (!urlStr.startsWith("https://") && !urlStr.startsWith("http://127.0.0.1") && !urlStr.startsWith("http://localhost")) {
            call.reject("رابط حزمة الخريطة يجب أن يستخدم HTTPS")
            return
        }

        // The flag is created outside the lock so that this exact instance goes into the map and
        // into the job, and the job's finally removes only this instance.
        val cancelFlag = AtomicBoolean(false)
        synchronized(lockFor(fileName)) {
            // putIfAbsent under the per-file lock is the single-download guard, so a second call
            // for the same name is rejected while the first job is still registered.
            if (activeCancellations.putIfAbsent(fileName, cancelFlag) != null) {
                call.reject("هذا الملف قيد التحميل حالياً")
                return
            }
            // Drops a removePartial request left over from an earlier cancel, so the new download
            // does not inherit it.
            removePartialOnCancel.remove(fileName)
        }

        // downloadPack returns at once. The PluginCall is resolved or rejected later from the IO
        // thread.
        ioScope.launch {
            downloadPackJob(fileName, packId, urlStr, expectedSha256, version, resumable, cancelFlag, call)
        }
    }

    /**
     * Blocking worker that owns one download from start to end. It picks the resume offset, reads
     * the status code, checks free space, streams to the temp file, verifies and promotes it, and
     * records the metadata. Each exit path ends in a resolve or a reject, and the finally block
     * always releases the file's active state.
     */
    private fun downloadPackJob(
        fileName: String,
        packId: String,
        urlStr: String,
        expectedSha256: String,
        version: String,
        resumable: Boolean,
        cancelFlag: AtomicBoolean,
        call: PluginCall
    ) {
        val dir = mapsDir()
        val finalFile = File(dir, fileName)
        // For example "city.pmtiles.downloading". Because the name no longer ends in .pmtiles,
        // partial data never appears in pack listings and never matches the local server's name
        // pattern.
        val tmpFile = File(dir, "$fileName.downloading")
        val etagFile = File(dir, "$fileName.etag")

        try {
            // File.length() is 0 for a missing file, so no temp file means a fresh start, while
            // resumable=false ignores whatever bytes exist. For example, 5 MiB left from an
            // earlier attempt resumes at offset 5242880.
            var downloadedExisting = if (resumable) tmpFile.length().coerceAtLeast(0L) else 0L
            if (downloadedExisting > 0) {
                // The total is still unknown here, so this event reports percent 0.
                emitProgress(packId, fileName, downloadedExisting, 0L, "resuming")
            }

            // ETag المحفوظ من تحميل سابق يُرسل في If-Range عند الاستئناف.
            val savedEtag = if (downloadedExisting > 0) {
                // The ETag is read only when resuming. A read error yields null, which just leaves
                // out the If-Range header.
                runCatching { etagFile.takeIf { it.exists() }?.readText(Charsets.UTF_8)?.trim() }.getOrNull()
            } else null
            // An offset of 0 makes openDownloadConnection send no Range header. Reading
            // responseCode is what actually performs the request.
            val conn = openDownloadConnection(urlStr, if (resumable && downloadedExisting > 0) downloadedExisting else 0L, savedEtag)
            val responseCode = conn.responseCode

            // Set to true only when the server returns 206 and there were earlier bytes; it
            // decides whether the output stream appends.
            var resumed = false
            var totalBytes: Long

            // The total comes from the part after the slash in Content-Range, e.g. "bytes
            // 1000-4999/5000" gives 5000. A "*" total or a missing slash gives -1, meaning
            // unknown.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // A 206 answer to a request that had no Range leaves resumed false, so the temp
                // file is overwritten from the start.
                resumed = downloadedExisting > 0
                val contentRange = conn.getHeaderField("content-range").orEmpty()
                totalBytes = if (contentRange.contains('/')) contentRange.substringAfterLast('/').toLongOrNull() ?: -1L else -1L
            } else if (responseCode in 200..299) {
                // Any other 2xx means the server sent the whole body, either because it ignored
                // Range or because If-Range no longer matched. The old part is therefore deleted,
                // no longer counts toward the space check, and the stream below opens without
                // append.
                if (downloadedExisting > 0) {
                    // الخادم تجاهل رأس Range → نُسقط الجزء القديم ونُحمِّل من البداية.
                    tmpFile.delete()
                    downloadedExisting = 0L
                }
                // contentLengthLong is -1 when the server sends no length, which later turns off
                // the space check and the percentage.
                totalBytes = conn.contentLengthLong
            } else if (responseCode == 416 /* RANGE_NOT_SATISFIABLE */) {
                // The temp and ETag files are left as they are on this path.
                conn.disconnect()
                call.reject("نطاق الاستئناف غير صالح (حجم الجزء من الملف أكبر من حجم المصدر)")
                return
            } else {
                // Any other status rejects with the numeric code and the server's reason text.
                val message = conn.responseMessage.orEmpty()
                conn.disconnect()
                call.reject("فشل تحميل حزمة الخريطة (HTTP $responseCode $message)")
                return
            }

            // تحقق مسبق من المساحة الفارغة على قرص الهاتف مع هامش أمان.
            val freeBytes = StatFs(dir.absolutePath).availableBytes
            // Only the bytes still to come are counted. For example, a 100 MB total with 30 MB
            // already present needs 70 MB, and the test below requires 70 + 20 = 90 MB free. An
            // unknown total (-1), or StatFs reporting 0, skips the check.
            val remainingNeeded = if (totalBytes > 0) (totalBytes - downloadedExisting).coerceAtLeast(0L) else -1L
            if (remainingNeeded > 0L && freeBytes > 0L &&
                remainingNeeded + MIN_FREE_SPACE_HEADROOM_BYTES > freeBytes
            ) {
                conn.disconnect()
                call.reject("مساحة تخزين الهاتف لا تكفي لإتمام التحميل (مطلوب $remainingNeeded بايت)")
                return
            }

            // حفظ ETag للاستخدام في طلبات الاستئناف اللاحقة (إذا وُفر).
            val etagValue = conn.getHeaderField("etag").orEmpty()
            // The ETag from every successful response overwrites the saved one, so the next resume
            // sends the validator of the content actually being written.
            if (etagValue.isNotBlank()) {
                runCatching { etagFile.writeText(etagValue, Charsets.UTF_8) }
            }

            // كتابة (او استئناف) إلى tmpFile بـ Streaming يدوي — بلا تحميل الملف في الذاكرة.
            conn.inputStream.use { input ->
                FileOutputStream(tmpFile, resumed).use { output ->
                    val buffer = ByteArray(STREAM_BUFFER_BYTES)
                    // When appending, the count starts at the existing length, so the progress
                    // events describe the whole file.
                    var downloaded = if (resumed) downloadedExisting else 0L
                    var bytesRead: Int
                    // Starting at 0 makes the first chunk emit an event immediately.
                    var lastEmitMs = 0L
                    while (true) {
                        // The flag is checked before every read, so a cancel takes effect within
                        // one buffered read of up to 64 KiB, or once a stalled read returns or
                        // times out.
                        if (cancelFlag.get()) {
                            // إلغاء: نُنهي الاتصال + نُحدِّث الحالة ونُخبر الموصّل.
                            conn.disconnect()
                            runCatching { output.flush() }
                            emitProgress(packId, fileName, downloaded, totalBytes, "cancelled")
                            // يُحذف الجزء فقط إذا طُلب ذلك (removePartial)، وإلا يبقى للاستئناف.
                            val removePartial = removePartialOnCancel[fileName]?.get() ?: false
                            if (removePartial) {
                                tmpFile.delete()
                                etagFile.delete()
                            }
                            call.reject("تم إلغاء تحميل الخريطة")
                            return
                        }
                        bytesRead = input.read(buffer)
                        if (bytesRead == -1) break
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        val now = System.currentTimeMillis()
                        // Events are throttled to at most one per 150 ms, plus one when the count
                        // reaches a known total. With 64 KiB chunks arriving every 10 ms, roughly
                        // every fifteenth chunk emits.
                        if (now - lastEmitMs >= PROGRESS_EMIT_INTERVAL_MS || downloaded == totalBytes) {
                            emitProgress(packId, fileName, downloaded, totalBytes, "downloading")
                            lastEmitMs = now
                        }
                    }
                    // The last chunk has been written at this point, and the listener learns that
                    // header and hash checks follow.
                    emitProgress(packId, fileName, downloaded, totalBytes, "verifying")
                }
            }
            conn.disconnect()

            // التحقق من رأس PMTiles قبل اعتماد الملف.
            if (!hasValidPmtilesHeader(tmpFile)) {
                runCatching { tmpFile.delete() }
                runCatching { etagFile.delete() }
                call.reject("الملف المُحمَّل ليس بضيغة PMTiles صالحة")
                return
            }

            if (expectedSha256.isNotEmpty()) {
                // Passing the cancel flag lets a cancel during hashing throw InterruptedException,
                // which the first catch below handles.
                val actualSha = computeSha256(tmpFile, cancelFlag)
                if (!actualSha.equals(expectedSha256, ignoreCase = true)) {
                    runCatching { tmpFile.delete() }
                    runCatching { etagFile.delete() }
                    call.reject("فشل التحقق من بصمة الملف (SHA-256): $actualSha (متوقع $expectedSha256)")
                    return
                }
            }

            // تحويل ذري: إزالة أي ملف قديم + استبدال الملف الجديد داخل filesDir/maps.
            promoteAtomically(tmpFile, finalFile)
            // No partial data remains after promotion, so the resume validator is discarded.
            runCatching { etagFile.delete() }

            val installedAt = formatIsoUtc(System.currentTimeMillis())
            // The stored hash is the caller's expected value, or empty when none was given; the
            // actual hash is computed only when an expected one exists.
            savePackMetadata(fileName, packId, version, expectedSha256, finalFile.length(), installedAt)

            // The completed status forces percent to 100 in emitProgress.
            emitProgress(packId, fileName, finalFile.length(), finalFile.length(), "completed")
            // localUrl is added only when a server object exists at this moment.
            call.resolve(
                JSObject().put("success", true).put("packId", packId).put("fileName", fileName)
                    .put("sizeBytes", finalFile.length()).put("sha256", expectedSha256)
                    .put("version", version).put("installedAt", installedAt)
                    .let { result ->
                        localServer?.let { result.put("localUrl", "${it.baseUrl}/$fileName") } ?: result
                    }
            )
        } catch (ex: InterruptedException) {
            // تم إيقاف التحقق بأمرٍ من cancelDownload/deletePack.
            if (removePartialOnCancel[fileName]?.get() == true) {
                // Only computeSha256 throws this, so the stream has already finished. The temp
                // file is deleted only when removal was requested; otherwise the whole temp file
                // stays.
                tmpFile.delete()
                etagFile.delete()
            }
            emitProgress(packId, fileName, 0L, 0L, "cancelled")
            call.reject("تم إلغاء تحميل الخريطة")
        } catch (ex: java.net.SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException are IOException subclasses, so they
            // must be caught before the general IOException branch. The temp file is kept, and its
            // current length is reported.
            emitProgress(packId, fileName, tmpFile.length(), 0L, "failed")
            call.reject("انتهت مهلة الاتصال عند تحميل حزمة الخريطة")
        } catch (ex: java.net.UnknownHostException) {
            emitProgress(packId, fileName, tmpFile.length(), 0L, "failed")
            call.reject("فشل الاتصال بالخادم (تحقق من رابط حزمة الخريطة)")
        } catch (ex: java.io.IOException) {
            emitProgress(packId, fileName, tmpFile.length(), 0L, "failed")
            val msg = ex.localizedMessage ?: "io_error"
            call.reject("فشل تحميل حزمة الخريطة: $msg")
        } catch (ex: Exception) {
            // Catches the remaining errors, such as IllegalStateException from promoteAtomically.
            emitProgress(packId, fileName, tmpFile.length(), 0L, "failed")
            call.reject("خطأ غير متوقع أثناء تحميل الخريطة: ${ex.localizedMessage}")
        } finally {
            // إنهاء حالة التحميل النشط لهذا الملف في كل الأحوال.
            synchronized(lockFor(fileName)) {
                // Runs under the same file lock as cancelDownload and deletePack, so a
                // removePartial entry is never written after this cleanup for a job that is
                // already gone.
                removePartialOnCancel.remove(fileName)
                // The two-argument remove drops the entry only while it still holds this job's
                // flag.
                activeCancellations.remove(fileName, cancelFlag)
            }
        }
    }

    // ============================================================================================
    // =================================  cancelDownload  =========================================
    // ============================================================================================
    // إلغاء تحميل جارٍ (يُضبط العلم، تلتقطه حلقة downloadPackJob فتتوقف وتُرجع reject).
    //
    // المدخلات:
    //   fileName: string        — مطلوب، يحدد أيّ حزمة نُلغي تحميلها.
    //   removePartial: boolean   — افتراضياً true (يحذف الملف .downloading الجزئي)، وإلا يُحفظ لاستئناف لاحق.
    // ============================================================================================
    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        val fileName = sanitizeFileName(call.getString("fileName"))
        if (fileName == null) {
            call.reject("اسم ملف الخريطة غير صالح")
            return
        }
        // The default is to remove the partial file, so a plain cancel does not leave data for
        // resuming.
        val removePartial = call.getBoolean("removePartial", true) ?: true
        // Held under the file lock so the cancel cannot interleave with downloadPack's
        // registration or the job's finally cleanup.
        val flag = synchronized(lockFor(fileName)) {
            val f = activeCancellations[fileName]
            if (f != null) {
                // Written before the flag is set, so the loop sees the removal request once it
                // sees the flag.
                if (removePartial) removePartialOnCancel[fileName] = AtomicBoolean(true)
                f.set(true)
            } else if (removePartial) {
                // حتى لو لم يكن هناك تحميل جارٍ، يُنظّف الجزء الجزئي القديم.
                val tmp = File(mapsDir(), "$fileName.downloading")
                val etag = File(mapsDir(), "$fileName.etag")
                runCatching { if (tmp.exists()) tmp.delete() }
                runCatching { if (etag.exists()) etag.delete() }
            }
            f
        }
        // cancelled is true only when a download was running. That job then rejects its own call
        // separately.
        call.resolve(JSObject().put("cancelled", flag != null).put("fileName", fileName))
    }

    // ============================================================================================
    // ===================================  verifyPack  ===========================================
    // ============================================================================================
    // يتحقق من سلامة حزمة مثبتة: رأس PMTiles v3 + SHA-256 الفعلي إن وُفر.
    //
    // المدخلات:
    //   fileName: string        — مطلوب.
    //   expectedSha256: string   — اختياري (إن وُفر يُقارَن مع الملف الفعلي على القرص).
    // ============================================================================================
    @PluginMethod
    fun verifyPack(call: PluginCall) {
        val fileName = sanitizeFileName(call.getString("fileName"))
        if (fileName == null) {
            call.reject("اسم ملف الخريطة غير صالح")
            return
        }
        // An empty expected value makes the checksum comparison pass by default.
        val expectedSha256 = call.getString("expectedSha256")?.trim().orEmpty().lowercase(Locale.US)
        ioScope.launch {
            val file = File(mapsDir(), fileName)
            if (!file.exists() || !file.isFile) {
                call.reject("حزمة الخريطة غير مثبتة على الجهاز")
                return@launch
            }
            val hasHeader = hasValidPmtilesHeader(file)
            // The hash is always computed, even when nothing is expected to match it, and without
            // a cancel flag, so it always runs to the end of the file. A read error (the pack
            // deleted or unreadable meanwhile) rejects the call.
            val actualSha = runCatching { computeSha256(file) }.getOrElse { ex ->
                call.reject("فشل التحقق من حزمة الخريطة: ${ex.localizedMessage ?: "io_error"}")
                return@launch
            }
            // valid requires both a correct header and a matching checksum, where no expected
            // checksum counts as matching.
            val shaOk = expectedSha256.isEmpty() || actualSha.equals(expectedSha256, ignoreCase = true)
            call.resolve(
                JSObject().put("fileName", fileName).put("sizeBytes", file.length())
                    .put("validPmtilesHeader", hasHeader).put("sha256", actualSha)
                    .put("checksumMatches", shaOk).put("valid", hasHeader && shaOk)
            )
        }
    }

    // ============================================================================================
    // ==================================  readByteRange  =========================================
    // ============================================================================================
    // يقرأ نطاقاً من بايتات ملف .pmtiles ويُرجعه كـ Base64.
    //
    // المدخلات:
    //   fileName: string  — مطلوب.
    //   offset: number    — موضع البداية (بايت).
    //   length: number    — عدد البايتات المراد قراءتها (الحد الأقصى MAX_RANGE_READ_BYTES).
    // ============================================================================================
    @PluginMethod
    fun readByteRange(call: PluginCall) {
        val fileName = sanitizeFileName(call.getString("fileName"))
        if (fileName == null) {
            call.reject("اسم ملف الخريطة غير صالح")
            return
        }
        // JS numbers arrive as doubles, and toLong drops the fraction, e.g. 1024.9 reads from
        // 1024.
        val offset = call.getDouble("offset")?.toLong() ?: run {
            call.reject("موضع القراءة (offset) مطلوب")
            return
        }
        val length = call.getInt("length") ?: run {
            call.reject("طول القراءة (length) مطلوب")
            return
        }
        // Accepts 1 to 8 MiB per call; a larger read must be split into several calls.
        if (offset < 0 || length <= 0 || length > MAX_RANGE_READ_BYTES) {
            call.reject("نطاق القراءة غير صالح (الحد الأقصى 8 MB لكل طلب)")
            return
        }
        ioScope.launch {
            val file = File(mapsDir(), fileName)
            if (!file.exists() || !file.isFile) {
                call.reject("ملف الخريطة غير موجود")
                return@launch
            }
            val total = file.length()
            // This also rejects every offset for an empty file.
            if (offset >= total) {
                call.reject("موضع القراءة يتجاوز حجم الملف")
                return@launch
            }
            // The read is clipped to the file's end. For example, total 1000, offset 900 and
            // length 500 read 100 bytes.
            val toRead = minOf(length.toLong(), total - offset).toInt()
            val buffer = ByteArray(toRead)
            try {
                // readFully throws if fewer bytes exist than asked for, which the catch turns into
                // a rejection.
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(offset)
                    raf.readFully(buffer)
                }
                // NO_WRAP yields one line. A full 8 MiB read becomes about 11.2 million Base64
                // characters.
                val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
                // The etag has the same length-mtime form the local server sends, so the web layer
                // can compare values from both paths.
                call.resolve(
                    JSObject().put("dataBase64", encoded).put("bytesRead", toRead)
                        .put("offset", offset).put("totalSize", total).put("etag", buildEtag(file))
                )
            } catch (ex: Exception) {
                call.reject("فشلت قراءة نطاق البيانات من ملف الخريطة: ${ex.localizedMessage ?: "io_error"}")
            }
        }
    }

    // ============================================================================================
    // =================================  startLocalTileServer  ===================================
    // ============================================================================================
    // يُشغِّل خادم tiles المحلي (127.0.0.1:<port>) إن لم يكن يعمل ويُرجع عنوانه الأساسي.
    // يوفّر `localUrl` النموذجي لكل حزمة مُثبَّتة تحت baseUrl:
    //    http://127.0.0.1:PORT/maps/<اسم_الـ.pmtiles>.
    // ============================================================================================
    @PluginMethod
    fun startLocalTileServer(call: PluginCall) {
        // The socket bind runs on the IO dispatcher, off the calling thread.
        ioScope.launch {
            try {
                // Under serverLock, concurrent starts end with a single server. A live server is
                // reused, and a dead one is stopped and replaced.
                val server = synchronized(serverLock) {
                    val current = localServer
                    if (current != null && current.isAlive()) {
                        current
                    } else {
                        runCatching { current?.stop() }
                        localServer = null
                        // If start throws, localServer stays null and the catch below rejects with
                        // the bind error.
                        LocalPmtilesRangeServer(mapsDir()).also { started ->
                            started.start()
                            localServer = started
                        }
                    }
                }
                call.resolve(
                    JSObject().put("baseUrl", server.baseUrl).put("port", server.port).put("running", true)
                )
            } catch (ex: Exception) {
                call.reject("تعذّر تشغيل خادم الخرائط المحلي: ${ex.localizedMessage ?: "bind_error"}")
            }
        }
    }

    // ============================================================================================
    // ==================================  stopLocalTileServer  ====================================
    // ============================================================================================
    @PluginMethod
    fun stopLocalTileServer(call: PluginCall) {
        // Always resolves stopped=true, even when no server was running.
        synchronized(serverLock) {
            runCatching { localServer?.stop() }
            localServer = null
        }
        call.resolve(JSObject().put("stopped", true))
    }

    // ============================================================================================
    // ================================  listInstalledPacks  ======================================
    // ============================================================================================
    @PluginMethod
    fun listInstalledPacks(call: PluginCall) {
        ioScope.launch {
            val dir = mapsDir()
            // The index is read once for the whole listing.
            val index = readIndexJson()
            val packs = JSArray()
            // listFiles returns null if the directory cannot be read, which yields an empty list.
            // Sorting by name gives a stable order.
            dir.listFiles { file -> file.isFile && file.name.endsWith(".pmtiles") }
                ?.sortedBy { it.name }
                ?.forEach { file ->
                    val meta = index.optJSONObject(file.name)
                    packs.put(
                        JSObject()
                            .put("fileName", file.name)
                            .put("packId", meta?.optString("packId") ?: file.name.removeSuffix(".pmtiles"))
                            .put("version", meta?.optString("version") ?: "1.0")
                            .put("sha256", meta?.optString("sha256") ?: "")
                            .put("installedAt", meta?.optString("installedAt") ?: formatIsoUtc(file.lastModified()))
                            .put("sizeBytes", file.length())
                            .put("etag", buildEtag(file))
                            .put("validPmtilesHeader", hasValidPmtilesHeader(file))
                            .also { obj ->
                                localServer?.let { obj.put("localUrl", "${it.baseUrl}/${file.name}") }
                            }
                    )
                }
            call.resolve(JSObject().put("packs", packs))
        }
    }

    // ============================================================================================
    // =================================  getPackInfo  ============================================
    // ============================================================================================
    // المدخلات: { fileName: string }
    // ============================================================================================
    @PluginMethod
    fun getPackInfo(call: PluginCall) {
        // Runs on the calling thread, with no coroutine, and reads the index and the header
        // synchronously.
        val fileName = sanitizeFileName(call.getString("fileName"))
        if (fileName == null) {
            call.reject("اسم ملف الخريطة غير صالح")
            return
        }
        val file = File(mapsDir(), fileName)
        if (!file.exists() || !file.isFile) {
            // A missing pack resolves with exists=false rather than rejecting.
            call.resolve(JSObject().put("exists", false).put("fileName", fileName))
            return
        }
        val index = readIndexJson()
        // Like in the listing, optString yields "" for a key missing from an existing entry.
        val meta = index.optJSONObject(fileName)
        val result = JSObject()
            .put("exists", true)
            .put("fileName", fileName)
            .put("packId", meta?.optString("packId") ?: fileName.removeSuffix(".pmtiles"))
            .put("version", meta?.optString("version") ?: "1.0")
            .put("sha256", meta?.optString("sha256") ?: "")
            .put("sizeBytes", file.length())
            .put("etag", buildEtag(file))
            .put("validPmtilesHeader", hasValidPmtilesHeader(file))
        localServer?.let { result.put("localUrl", "${it.baseUrl}/$fileName") }
        call.resolve(result)
    }

    // ============================================================================================
    // ==================================  deletePack  =============================================
    // ============================================================================================
    // المدخلات: { fileName: string }
    // ============================================================================================
    @PluginMethod
    fun deletePack(call: PluginCall) {
        val fileName = sanitizeFileName(call.getString("fileName"))
        if (fileName == null) {
            call.reject("اسم ملف الخريطة غير صالح")
            return
        }
        // Held under the file lock, so it cannot interleave with a download registering itself or
        // cleaning up.
        val removed = synchronized(lockFor(fileName)) {
            // إلغاء أي تحميل جارٍ لنفس الهدف أولاً (مع حذف الجزء الجزئي عند الإلغاء).
            val active = activeCancellations[fileName]
            // The removal request comes before the flag; the running job then deletes its own temp
            // and ETag files when it sees the flag.
            active?.let { flag ->
                removePartialOnCancel[fileName] = AtomicBoolean(true)
                flag.set(true)
            }
            val dir = mapsDir()
            val file = File(dir, fileName)
            var ok = true
            // ok stays true when no final file exists, so deleting a pack that is not installed
            // reports deleted=true.
            if (file.exists()) ok = file.delete()
            // بدون تحميل جارٍ تُحذف الملفات الجزئية هنا مباشرة.
            if (active == null) {
                File(dir, "$fileName.downloading").takeIf { it.exists() }?.delete()
                File(dir, "$fileName.etag").takeIf { it.exists() }?.delete()
            }
            // The index lock is taken inside the file lock, and the index entry is removed
            // whatever ok holds.
            removePackMetadata(fileName)
            ok
        }
        call.resolve(JSObject().put("deleted", removed).put("fileName", fileName))
    }

    // ============================================================================================
    // =================================  getStorageStats  =========================================
    // ============================================================================================
    @PluginMethod
    fun getStorageStats(call: PluginCall) {
        // Runs on the calling thread.
        val dir = mapsDir()
        var usedBytes = 0L
        // Only .pmtiles files are counted, so temp, ETag, backup and index files are left out of
        // usedBytes and packCount.
        val files = dir.listFiles { file -> file.isFile && file.name.endsWith(".pmtiles") } ?: emptyArray()
        for (f in files) usedBytes += f.length()
        // availableBytes and totalBytes describe the whole volume that holds the maps directory.
        val stat = StatFs(dir.absolutePath)
        call.resolve(
            JSObject().put("usedBytes", usedBytes).put("availableBytes", stat.availableBytes)
                .put("totalBytes", stat.totalBytes).put("packCount", files.size)
        )
    }

    // ============================================================================================
    // ====================================  H E L P E R S  =====================================
    // ============================================================================================

    private fun buildEtag(file: File): String = "\"${file.length()}-${file.lastModified()}\""

    /**
     * A new SimpleDateFormat per call, since that class keeps mutable state and callers run on
     * different threads. The output takes the form yyyy-MM-ddTHH:mm:ss.SSSZ in UTC.
     */
    private fun formatIsoUtc(epochMs: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(epochMs))
    }

    /**
     * A missing file gives an empty object. Unparsable content also gives an empty object, so the
     * next save rewrites the index with only the entries added after that.
     */
    private fun readIndexJson(): JSONObject {
        synchronized(indexLock) {
            val file = indexFile()
            if (!file.exists()) return JSONObject()
            return runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrDefault(JSONObject())
        }
    }

    /**
     * Read-modify-write under indexLock. The nested readIndexJson enters the same monitor again,
     * which JVM monitors allow. Saving the same file name again replaces its entry.
     */
    private fun savePackMetadata(fileName: String, packId: String, version: String, sha256: String, sizeBytes: Long, installedAt: String) {
        synchronized(indexLock) {
            val index = readIndexJson()
            index.put(fileName, JSONObject()
                .put("packId", packId).put("version", version).put("sha256", sha256)
                .put("sizeBytes", sizeBytes).put("installedAt", installedAt))
            // Overwrites the whole index file with the updated object.
            indexFile().writeText(index.toString(), Charsets.UTF_8)
        }
    }

    /**
     * The file is rewritten only when the entry actually existed.
     */
    private fun removePackMetadata(fileName: String) {
        synchronized(indexLock) {
            val index = readIndexJson()
            if (index.has(fileName)) {
                index.remove(fileName)
                indexFile().writeText(index.toString(), Charsets.UTF_8)
            }
        }
    }

    private fun emitProgress(packId: String, fileName: String, loadedBytes: Long, totalBytes: Long, status: String) {
        // completed forces 100. Otherwise the value is capped at 99, so 100 appears only on
        // completion. For example, 50 MB of 200 MB gives 25, loaded equal to total gives 99, and
        // an unknown total gives 0.
        val percent = when {
            status == "completed" -> 100
            totalBytes > 0 -> ((loadedBytes * 100) / totalBytes).toInt().coerceIn(0, 99)
            else -> 0
        }
        val obj = JSObject()
            .put("packId", packId).put("fileName", fileName)
            .put("loadedBytes", loadedBytes).put("totalBytes", totalBytes)
            .put("percent", percent).put("status", status)
        // Every status (resuming, downloading, verifying, completed, cancelled, failed) goes out
        // under this one event name.
        notifyListeners("downloadProgress", obj)
    }

    /**
     * Creating the connection sends nothing; the request goes out when the caller reads
     * responseCode.
     */
    private fun openDownloadConnection(urlStr: String, resumeFrom: Long, ifRangeEtag: String? = null): HttpURLConnection {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection)
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        conn.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        conn.readTimeout = HTTP_READ_TIMEOUT_MS
        conn.useCaches = false
        // Identity encoding keeps byte counts and Range offsets tied to the raw file bytes rather
        // than a compressed body.
        conn.setRequestProperty("Accept-Encoding", "identity")
        if (resumeFrom > 0) {
            // For example, "bytes=5242880-" asks for everything from that offset on. If-Range
            // makes the server send that range only while the ETag still matches, and the full
            // body otherwise, which downloadPackJob handles by restarting.
            conn.setRequestProperty("Range", "bytes=$resumeFrom-")
            if (!ifRangeEtag.isNullOrBlank()) conn.setRequestProperty("If-Range", ifRangeEtag)
        }
        return conn
    }

    private fun hasValidPmtilesHeader(file: File): Boolean {
        // Files shorter than PMTILES_MIN_HEADER_BYTES are rejected before any read.
        if (!file.exists() || file.length() < PMTILES_MIN_HEADER_BYTES) return false
        return runCatching {
            file.inputStream().use { input ->
                val prefix = ByteArray(8)
                // A single read returning fewer than 8 bytes counts as invalid rather than being
                // retried.
                val read = input.read(prefix)
                if (read < 8) return@use false
                // Compares the first seven bytes with PMTILES_MAGIC and byte 7 with a fixed
                // version value. Any exception while reading yields false.
                for (i in PMTILES_MAGIC.indices) {
                    if (prefix[i] != PMTILES_MAGIC[i]) return@use false
                }
                (prefix[7].toInt() and 0xFF) == 0x03
            }
        }.getOrDefault(false)
    }

    /**
     * Streams in 64 KiB chunks. When a flag is given it is checked before each chunk, and a cancel
     * throws InterruptedException.
     */
    private fun computeSha256(file: File, cancelFlag: AtomicBoolean? = null): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(STREAM_BUFFER_BYTES)
            var read: Int
            while (true) {
                if (cancelFlag?.get() == true) throw InterruptedException("تم إلغاء تحميل الخريطة")
                read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters that match the
        // lowercased expected value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A direct rename is tried first. If it fails, the old final file moves to .bak, then the temp
     * file is renamed or copied into place and the backup is deleted. On any error the partial
     * final file is removed, the backup is restored, and the exception is rethrown.
     */
    private fun promoteAtomically(tmpFile: File, finalFile: File) {
        // rename مباشر أولاً؛ وإلا يُنقل الملف القديم إلى backup، ثم يُستبدل بالجديد، ثم يُحذف الـ backup.
        if (tmpFile.renameTo(finalFile)) return
        val backup = File(finalFile.parentFile, "${finalFile.name}.bak")
        // A stale backup from an earlier failed promotion is removed first, so the rename into it
        // can succeed.
        if (backup.exists()) backup.delete()
        val hadFinal = finalFile.exists()
        // If the old pack cannot be moved aside, nothing is replaced and the old file stays
        // intact.
        if (hadFinal && !finalFile.renameTo(backup)) {
            throw IllegalStateException("تعذّر حفظ نسخة احتياطية قبل استبدال ملف الخريطة")
        }
        try {
            if (!tmpFile.renameTo(finalFile)) {
                // النسخ اليدوي كخيار أخير عندما يفشل renameTo.
                tmpFile.inputStream().use { input ->
                    FileOutputStream(finalFile).use { output ->
                        val buffer = ByteArray(STREAM_BUFFER_BYTES)
                        var read: Int
                        // The copy is flushed and then synced to the device before the temp file
                        // is deleted.
                        while (input.read(buffer).also { read = it } != -1) output.write(buffer, 0, read)
                        output.flush()
                        output.fd.sync()
                    }
                }
                tmpFile.delete()
            }
            if (backup.exists()) backup.delete()
        } catch (ex: Exception) {
            // استعادة الملف الأصلي إذا فشل النقل.
            runCatching { if (finalFile.exists()) finalFile.delete() }
            // The old pack is restored only when there was one to begin with.
            if (hadFinal && backup.exists()) runCatching { backup.renameTo(finalFile) }
            throw ex
        }
    }

    // ============================================================================================
    //  خادم مدمج (Local Range-Request HTTP Server) — لا يُكشف على الشبكة، يربط 127.0.0.1 فقط.
    //  يدعم 206 Partial Content + Content-Range + ETag + Access-Control-Allow-Origin للمصدر المحلي.
    //  يعمل في خيوط منفصلة بلا بلوك للواجهة الرسومية.
    // ============================================================================================
    internal class LocalPmtilesRangeServer(private val mapsDir: File) {

        /**
         * Assigned in start and set back to null in stop; port and isAlive read it.
         */
        private var serverSocket: ServerSocket? = null
        private val running = AtomicBoolean(false)
        /**
         * A single thread runs the accept loop.
         */
        private val acceptExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * At most four requests are served at once; further clients wait in the pool's queue.
         */
        private val workerPool: ExecutorService = Executors.newFixedThreadPool(4)

        /**
         * -1 before start and after stop.
         */
        val port: Int
            get() = serverSocket?.localPort ?: -1

        /**
         * Includes the /maps segment, so baseUrl/<name> matches the path prefix that handleClient
         * requires.
         */
        val baseUrl: String
            get() = "http://127.0.0.1:$port/$MAPS_SUBDIR"

        /**
         * Both conditions are needed: running is still true after the socket has been closed
         * elsewhere.
         */
        fun isAlive(): Boolean = running.get() && serverSocket?.isClosed == false

        fun start() {
            try {
                // Port 0 lets the system pick a free port. A backlog of 32 pending connections,
                // bound to the loopback address only.
                val boundSocket = ServerSocket(
                    0, // منفذ عشوائي مجاني من نظام التشغيل
                    32, // backlog
                    InetAddress.getByName("127.0.0.1")
                )
                serverSocket = boundSocket
                running.set(true)
                // The loop ends when accept throws, which closing the socket in stop causes.
                acceptExecutor.execute {
                    while (running.get() && !boundSocket.isClosed) {
                        val client: Socket = try {
                            boundSocket.accept()
                        } catch (ex: Throwable) {
                            break // إغلاق مقصود أو خطأ في القبول
                        }
                        try {
                            // After stop, the pool refuses new tasks, and the accepted socket is
                            // closed instead.
                            workerPool.execute { handleClientSafely(client) }
                        } catch (ex: Throwable) {
                            try { client.close() } catch (closeEx: Throwable) {}
                        }
                    }
                }
            } catch (ex: Exception) {
                // A failed bind shuts down both executors and rethrows, so startLocalTileServer
                // rejects.
                stop()
                throw ex
            }
        }

        /**
         * shutdownNow interrupts workers and leaves both executors unusable, so a stopped instance
         * cannot start again; startLocalTileServer builds a new one.
         */
        fun stop() {
            running.set(false)
            runCatching { serverSocket?.close() }
            serverSocket = null
            acceptExecutor.shutdownNow()
            workerPool.shutdownNow()
        }

        /**
         * Exceptions are absorbed here so one bad request does not end the worker task with an
         * error.
         */
        private fun handleClientSafely(client: Socket) {
            try {
                handleClient(client)
            } catch (ex: Exception) {
                runCatching { client.close() }
            }
        }

        /**
         * One request per connection: every response says Connection: close, and socket.use closes
         * the socket afterwards.
         */
        private fun handleClient(socket: Socket) {
            socket.use { sock ->
                sock.soTimeout = 10_000 // 10 ثوانٍ مهلة قراءة الطلب
                val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.US_ASCII))
                val output = sock.getOutputStream()

                // --- قراءة سطر الطلب (METHOD /path HTTP/1.1) ---
                val requestLine = reader.readLine() ?: return
                val parts = requestLine.split(' ')
                if (parts.size < 2) return
                val method = parts[0].uppercase(Locale.US)
                // The query string is dropped, e.g. "/maps/a.pmtiles?v=2" becomes
                // "/maps/a.pmtiles".
                val rawPath = parts[1].substringBefore('?')

                // --- قراءة الرؤوس (نهاية بسطر فارغ) ---
                var rangeHeader: String? = null
                var originHeader: String? = null
                // Only Range and Origin are kept, a header line without a colon is skipped, and no
                // request body is read.
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    if (colon <= 0) continue
                    val name = line.substring(0, colon).trim().lowercase(Locale.US)
                    val value = line.substring(colon + 1).trim()
                    if (name == "range") rangeHeader = value
                    if (name == "origin") originHeader = value
                }

                // --- تحديد Origin المسموح (مصدر WebView المحلي للتطبيق فقط) ---
                val allowedOrigin = originHeader?.takeIf {
                    it == "https://localhost" || it == "http://localhost:5173"
                } ?: "https://localhost"

                // Every response carries these CORS and Connection headers. Expose-Headers lets
                // scripts read Content-Range, ETag and the others.
                val writeHeaders = fun(status: String, extraHeaders: List<String>) {
                    val head = buildString {
                        append("HTTP/1.1 ").append(status).append("\r\n")
                        append("Access-Control-Allow-Origin: ").append(allowedOrigin).append("\r\n")
                        append("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, ETag").append("\r\n")
                        append("Connection: close").append("\r\n")
                        for (h in extraHeaders) append(h).append("\r\n")
                        append("\r\n")
                    }
                    output.write(head.toByteArray(Charsets.US_ASCII))
                    output.flush()
                }

                // --- CORS preflight (OPTIONS) ---
                if (method == "OPTIONS") {
                    // Preflight replies allow Range and If-None-Match headers and may be cached
                    // for a day.
                    writeHeaders("204 No Content", listOf(
                        "Access-Control-Allow-Methods: GET, HEAD, OPTIONS",
                        "Access-Control-Allow-Headers: Range, If-None-Match",
                        "Access-Control-Max-Age: 86400"
                    ))
                    return
                }

                // Methods other than GET, HEAD and OPTIONS are refused with an empty body.
                if (method != "GET" && method != "HEAD") {
                    writeHeaders("405 Method Not Allowed", listOf("Content-Length: 0"))
                    return
                }

                // --- تحديد اسم الملف من المسار (الشكل المعتمد: /maps/<fileName>.pmtiles) ---
                if (!rawPath.startsWith("/$MAPS_SUBDIR/")) {
                    writeHeaders("404 Not Found", listOf("Content-Length: 0"))
                    return
                }
                val requestedName = rawPath.removePrefix("/$MAPS_SUBDIR/")
                // The pattern allows no slashes, so only files directly inside the maps directory
                // can be named, and .downloading, .etag and .bak files never match.
                if (!requestedName.matches(SAFE_PMTILES_FILENAME)) {
                    writeHeaders("400 Bad Request", listOf("Content-Length: 0"))
                    return
                }
                val file = File(mapsDir, requestedName)
                // A non-file, or a file that cannot be opened, both lead to 404.
                val fileAccess = try {
                    if (file.isFile) RandomAccessFile(file, "r") else null
                } catch (ex: Exception) {
                    null
                }
                if (fileAccess == null) {
                    writeHeaders("404 Not Found", listOf("Content-Length: 0"))
                    return
                }

                // --- قراءة الملف وفق ETag ونطاق Range ---
                fileAccess.use { raf ->
                    val fileLength = raf.length()
                    // Same quoted length-mtime form as buildEtag.
                    val etagValue = "\"$fileLength-${file.lastModified()}\""
                    val range = rangeHeader

                    // No Range header, or a unit other than bytes, gets the whole file with 200.
                    if (range == null || !range.startsWith("bytes=", ignoreCase = true)) {
                        // طلب كامل بلا Range
                        writeHeaders("200 OK", listOf(
                            "Content-Type: application/vnd.pmtiles",
                            "Accept-Ranges: bytes",
                            "ETag: $etagValue",
                            "Content-Length: $fileLength"
                        ))
                        // HEAD gets the headers and no body.
                        if (method == "GET") streamFileSlice(raf, 0, fileLength, output)
                        return
                    }

                    // معالجة أول نطاق فقط ("bytes=first-last" أو "bytes=-suffix" أو "bytes=first-")
                    fun unsatisfiable() {
                        writeHeaders("416 Range Not Satisfiable", listOf("Content-Range: bytes */$fileLength"))
                    }

                    // Only the first comma-separated range is served, e.g. "bytes=0-99, 200-299"
                    // serves 0-99.
                    val rangeSpec = range.substring(6) // بعد "bytes="
                    val firstRange = rangeSpec.substringBefore(',').trim()
                    val dashIdx = firstRange.indexOf('-')
                    if (dashIdx < 0) {
                        unsatisfiable()
                        return
                    }
                    val first = firstRange.substring(0, dashIdx).trim()
                    val last = firstRange.substring(dashIdx + 1).trim()

                    val start: Long
                    val end: Long
                    // Suffix form. For a 1000-byte file, "-500" serves 500..999 and "-5000" serves
                    // 0..999.
                    if (first.isEmpty() && last.isNotEmpty()) {
                        // suffix range: bytes=-500 (آخر 500 بايت)
                        val suffixLen = last.toLongOrNull() ?: -1L
                        if (suffixLen <= 0) { unsatisfiable(); return }
                        start = (fileLength - suffixLen).coerceAtLeast(0)
                        end = fileLength - 1
                    } else {
                        // "100-" serves 100..999. "100-5000" is capped at 999. A lone "-" or a
                        // non-numeric start gives -1, which leads to 416.
                        start = first.toLongOrNull() ?: -1L
                        end = (last.toLongOrNull() ?: (fileLength - 1)).coerceAtMost(fileLength - 1)
                    }

                    // A start beyond the end, or a start past the capped end, gets 416 with the
                    // real length.
                    if (start < 0 || start > end || start >= fileLength) {
                        unsatisfiable()
                        return
                    }
                    // The bounds are inclusive, so 0-99 sends 100 bytes.
                    val length = (end - start) + 1

                    writeHeaders("206 Partial Content", listOf(
                        "Content-Type: application/vnd.pmtiles",
                        "Accept-Ranges: bytes",
                        "ETag: $etagValue",
                        "Content-Range: bytes $start-$end/$fileLength",
                        "Content-Length: $length"
                    ))
                    if (method == "GET") streamFileSlice(raf, start, length, output)
                }
            }
        }

        /** نسخ نطاق من الملف إلى مجرى الإخراج بلا تحميله كاملاً في الذاكرة. */
        private fun streamFileSlice(raf: RandomAccessFile, start: Long, length: Long, output: OutputStream) {
            // The copy stops at end of file even if fewer bytes than length remain.
            raf.seek(start)
            val buffer = ByteArray(STREAM_BUFFER_BYTES)
            var remaining = length
            while (remaining > 0) {
                val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                val read = raf.read(buffer, 0, toRead)
                if (read == -1) break
                output.write(buffer, 0, read)
                remaining -= read
            }
            output.flush()
        }
    }

    companion object {
        /**
         * The companion's private constants are shared by the plugin and the nested server class.
         */
        private const val MAPS_SUBDIR = "maps"
        private const val INDEX_FILE_NAME = "packs_index.json"

        /**
         * Connect and read timeouts for downloads; when one expires, the SocketTimeoutException
         * branch is taken.
         */
        private const val HTTP_CONNECT_TIMEOUT_MS = 15_000
        private const val HTTP_READ_TIMEOUT_MS = 30_000
        /**
         * The same 64 KiB buffer size is used for downloading, hashing, copying and serving.
         */
        private const val STREAM_BUFFER_BYTES = 64 * 1024

        /**
         * Lower values send more downloadProgress events across the bridge.
         */
        private const val PROGRESS_EMIT_INTERVAL_MS = 150L

        /** هامش مساحة فارغة إضافية مطلوب فوق حجم التحميل المتبقي. */
        private const val MIN_FREE_SPACE_HEADROOM_BYTES = 20L * 1024L * 1024L // 20 MB

        /** حد صارم للاسم: يجب أن ينتهي بـ .pmtiles ولا يحوي مسارات. */
        private val SAFE_PMTILES_FILENAME = Regex("^[a-zA-Z0-9._-]+\\.pmtiles$")

        /** حد أقصى لطول القراءة في readByteRange (8 MiB لكل طلب). */
        private const val MAX_RANGE_READ_BYTES = 8 * 1024 * 1024

        /** الحد الأدنى لحجم الملف ليُعدّ PMTiles صالحاً (127 بايت). */
        private const val PMTILES_MIN_HEADER_BYTES = 127L

        /** البصمة السحرية: "PMTiles" + إصدار 3 (بايت 7 = 0x03). */
        private val PMTILES_MAGIC = byteArrayOf(0x50, 0x4D, 0x54, 0x69, 0x6C, 0x65, 0x73) // "PMTiles"
    }
}
