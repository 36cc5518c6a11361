/*
 * Tests the OfflineMapStorage plugin against a loopback HTTP host started before each test. The
 * host serves the byte arrays in packs by path with an ETag, honours open-ended Range requests
 * subject to If-Range, and can pause halfway through a body while stall is set. Downloads land in
 * filesDir/maps, with a "<name>.downloading" file while in progress. Tests check that directory,
 * the plugin's answers and listener events, and the Range headers logged in ranges. Later tests
 * install packs through downloadPack, then exercise checksums, byte-range reads, the plugin's
 * local tile server and the installed-pack index.
 */
package com.tormeren.app.plugins

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tormeren.app.PluginHarness
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class OfflineMapStoragePluginTest : PluginHarness() {
    /**
     * Maps a request path, without its leading slash, to the bytes served. Tests add entries
     * before downloading.
     */
    private val packs = ConcurrentHashMap<String, ByteArray>()
    /**
     * Every Range header the host receives, in order. The list must be thread-safe because
     * handlers run on pool threads.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    /**
     * When set, serve writes half of each body, flushes, and waits on this latch before sending
     * the rest, so a test can catch a download mid-file. It is volatile because handler threads
     * read it.
     */
    @Volatile private var stall: CountDownLatch? = null
    private lateinit var host: HttpServer
    private val maps get() = File(app.filesDir, "maps")

    /** A loopback pack host that answers Range and If-Range, and can stall halfway through a body. */
    @Before
    fun startPackHost() {
        // Port 0 takes any free port, which url() reads back from host.address.
        host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool lets a handler parked on the stall latch wait without blocking other
        // requests.
        host.executor = Executors.newCachedThreadPool()
        host.createContext("/") { exchange -> serve(exchange) }
        host.start()
    }

    @After
    fun stopPackHost() {
        // Releasing the latch lets a handler still parked on it finish; otherwise it would wait on
        // it forever.
        stall?.countDown()
        host.stop(0)
    }

    private fun serve(exchange: HttpExchange) {
        val body = packs[exchange.requestURI.path.removePrefix("/")]
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return exchange.close()
        }
        // The ETag comes from the body's content hash, so it stays the same for the same bytes and
        // changes when the bytes change.
        val etag = "\"${body.contentHashCode()}\""
        val range = exchange.requestHeaders.getFirst("Range")?.also { ranges.add(it) }
        val ifRange = exchange.requestHeaders.getFirst("If-Range")
        // A Range is honoured only when there is no If-Range or the If-Range equals the current
        // ETag; otherwise from is 0. Only the open form is parsed: "bytes=3000-" gives 3000.
        // "bytes=0-" also yields 0 and so a plain 200.
        val from = if (range != null && (ifRange == null || ifRange == etag)) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
        exchange.responseHeaders.add("ETag", etag)
        // Resuming from 3000 of a 5000-byte body answers 206 with Content-Range "bytes
        // 3000-4999/5000" and sends 2000 bytes.
        if (from > 0) {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            exchange.sendResponseHeaders(206, (body.size - from).toLong())
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
        }
        exchange.responseBody.use { out ->
            val half = if (stall != null) (body.size - from) / 2 else 0
            out.write(body, from, half)
            out.flush()
            stall?.await()
            out.write(body, from + half, body.size - from - half)
        }
    }

    /**
     * The first 8 bytes become the PMTiles magic followed by version byte 3. The rest is a
     * repeating pattern that seed shifts, so two packs of one size differ, and so do their ETags.
     */
    private fun pack(size: Int, seed: Int = 1) =
        ByteArray(size) { (it * 31 + seed).toByte() }.also { "PMTiles\u0003".toByteArray().copyInto(it) }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun url(name: String) = "http://127.0.0.1:${host.address.port}/$name"

    private fun maps(method: String, options: String = "{}", wait: Boolean = true) = call("OfflineMapStorage", method, options, wait)

    /**
     * extra is spliced raw into the JSON, so it must start with a comma.
     */
    private fun download(name: String, extra: String = "", wait: Boolean = true) =
        maps("downloadPack", """{"url":"${url(name)}","fileName":"$name"$extra}""", wait)

    /**
     * The connection isn't opened here; reading responseCode or the stream sends the request.
     */
    private fun get(url: String, method: String = "GET", range: String? = null): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            range?.let { setRequestProperty("Range", it) }
        }

    /**
     * Where an unfinished download writes, and what a cancel may leave behind.
     */
    private fun partial(name: String) = File(maps, "$name.downloading")

    @Test
    fun downloadPackStreamsVerifiesAndInstallsWithProgress() {
        val bytes = pack(300_000)
        packs["city.pmtiles"] = bytes
        val progress = maps("addListener", """{"eventName":"downloadProgress"}""", wait = false)
        // The checksum is sent in upper case and still matches. packId comes back as the file name
        // without .pmtiles.
        val answer = download("city.pmtiles", ""","expectedSha256":"${sha256(bytes).uppercase()}","version":"2"""").answer
        assertEquals("city", answer.getString("packId"))
        assertEquals(300_000L, answer.getLong("sizeBytes"))
        assertArrayEquals(bytes, File(maps, "city.pmtiles").readBytes())
        assertFalse(partial("city.pmtiles").exists())
        // Events reach the listener call asynchronously, so the test pumps until the completed one
        // has arrived.
        pump { progress.results.any { it.getString("status") == "completed" } }
        // distinct keeps the first appearance of each status, so this checks that they first
        // appeared in the order downloading, verifying, completed.
        assertEquals(listOf("downloading", "verifying", "completed"), progress.results.map { it.getString("status") }.distinct())
        assertEquals(100, progress.results.last().getInt("percent"))
    }

    @Test
    fun downloadPackRejectsBadNamesUrlsAnswersAndFiles() {
        // A slash, another extension, ".." and a lone space all draw the same invalid-name
        // message.
        for (name in listOf("a/b.pmtiles", "map.zip", "x..pmtiles", " ")) {
            assertEquals("اسم ملف الخريطة غير صالح (يجب أن ينتهي بـ .pmtiles)", maps("downloadPack", """{"url":"https://h/x","fileName":"$name"}""").error)
        }
        // A remote http URL is refused; the loopback http URLs from url() are accepted throughout
        // these tests.
        assertEquals("رابط حزمة الخريطة يجب أن يستخدم HTTPS",
            maps("downloadPack", """{"url":"http://example.com/a.pmtiles","fileName":"a.pmtiles"}""").error)
        // The host's 404 is reported together with its status text.
        assertEquals("فشل تحميل حزمة الخريطة (HTTP 404 Not Found)", download("missing.pmtiles").error)

        packs["text.pmtiles"] = ByteArray(200) { 'x'.code.toByte() }
        // 200 bytes of 'x' lack the PMTiles magic.
        assertEquals("الملف المُحمَّل ليس بضيغة PMTiles صالحة", download("text.pmtiles").error)
        packs["short.pmtiles"] = pack(126)
        // pack(126) carries the magic but is one byte short of the 127-byte PMTiles v3 header.
        assertEquals("الملف المُحمَّل ليس بضيغة PMTiles صالحة", download("short.pmtiles").error)

        val bytes = pack(1000)
        packs["bad.pmtiles"] = bytes
        val wrong = "0".repeat(64)
        // The message gives the actual digest first, then the expected one.
        assertEquals("فشل التحقق من بصمة الملف (SHA-256): ${sha256(bytes)} (متوقع $wrong)",
            download("bad.pmtiles", ""","expectedSha256":"$wrong"""").error)
        // The maps directory exists but holds nothing after these failures: no pack, partial file
        // or ETag file is left.
        assertEquals(emptyList<String>(), maps.list()!!.toList())
    }

    @Test
    fun cancelKeepsThePartialFileAndTheNextDownloadResumesBy206() {
        val bytes = pack(400_000)
        packs["big.pmtiles"] = bytes
        stall = CountDownLatch(1)
        val first = download("big.pmtiles", wait = false)
        // 200000 bytes on disk means the host has sent its first half and is parked on the latch.
        pump { partial("big.pmtiles").length() >= 200_000 }
        assertTrue(maps("cancelDownload", """{"fileName":"big.pmtiles","removePartial":false}""").answer.getBoolean("cancelled"))
        // Releasing the host lets the cancelled connection end. The partial file stays because
        // removePartial was false.
        stall!!.countDown()
        pump { first.done }
        assertEquals("تم إلغاء تحميل الخريطة", first.error)
        val kept = partial("big.pmtiles").length()
        // The plugin may keep some bytes that arrived after the release, so kept lies between the
        // stalled half and the full size.
        assertTrue(kept in 200_000 until 400_000)

        stall = null
        assertTrue(download("big.pmtiles", ""","expectedSha256":"${sha256(bytes)}"""").answer.getBoolean("success"))
        // Only the second download sent a Range, and it starts exactly at the kept length; the
        // first download had none.
        assertEquals(listOf("bytes=$kept-"), ranges)
        assertArrayEquals(bytes, File(maps, "big.pmtiles").readBytes())
    }

    @Test
    fun cancelRemovesThePartialFileByDefault() {
        packs["big.pmtiles"] = pack(400_000)
        stall = CountDownLatch(1)
        val first = download("big.pmtiles", wait = false)
        pump { partial("big.pmtiles").length() >= 200_000 }
        // A second download of a file that is already downloading is refused.
        assertEquals("هذا الملف قيد التحميل حالياً", download("big.pmtiles").error)
        assertTrue(maps("cancelDownload", """{"fileName":"big.pmtiles"}""").answer.getBoolean("cancelled"))
        stall!!.countDown()
        pump { first.done }
        assertEquals("تم إلغاء تحميل الخريطة", first.error)
        // Without removePartial, the partial file is deleted.
        assertFalse(partial("big.pmtiles").exists())
        // With nothing left running, a repeat cancel reports cancelled false.
        assertFalse(maps("cancelDownload", """{"fileName":"big.pmtiles"}""").answer.getBoolean("cancelled"))
    }

    @Test
    fun aPackChangedSinceThePartialDownloadRestartsWith200() {
        val bytes = pack(5000, seed = 2)
        packs["city.pmtiles"] = bytes
        maps.mkdirs()
        // A 3000-byte partial and a stale "<name>.etag" file fake an interrupted earlier download
        // of a different pack.
        partial("city.pmtiles").writeBytes(pack(3000))
        File(maps, "city.pmtiles.etag").writeText("\"old\"")
        assertTrue(download("city.pmtiles").answer.getBoolean("success"))
        // The plugin asks to resume at 3000, but the stale ETag fails the host's If-Range check,
        // so the full body comes with 200. The file still matches, so the plugin started over
        // instead of appending.
        assertEquals(listOf("bytes=3000-"), ranges)
        assertArrayEquals(bytes, File(maps, "city.pmtiles").readBytes())
    }

    @Test
    fun verifyPackChecksHeaderAndChecksum() {
        val bytes = pack(2000)
        packs["city.pmtiles"] = bytes
        download("city.pmtiles")
        val ok = maps("verifyPack", """{"fileName":"city.pmtiles","expectedSha256":"${sha256(bytes)}"}""").answer
        assertTrue(ok.getBoolean("valid"))
        assertEquals(sha256(bytes), ok.getString("sha256"))
        // "abc" can't match a digest, so checksumMatches and valid are both false.
        val wrong = maps("verifyPack", """{"fileName":"city.pmtiles","expectedSha256":"abc"}""").answer
        assertFalse(wrong.getBoolean("checksumMatches"))
        assertFalse(wrong.getBoolean("valid"))
        assertEquals("حزمة الخريطة غير مثبتة على الجهاز", maps("verifyPack", """{"fileName":"none.pmtiles"}""").error)
    }

    @Test
    fun readByteRangeReadsWithinBoundsAndClipsAtTheEnd() {
        val bytes = pack(1000)
        packs["city.pmtiles"] = bytes
        download("city.pmtiles")
        val read = maps("readByteRange", """{"fileName":"city.pmtiles","offset":100,"length":16}""").answer
        // Offset 100 with length 16 returns bytes 100 to 115, base64 encoded without line breaks.
        assertArrayEquals(bytes.copyOfRange(100, 116), Base64.decode(read.getString("dataBase64"), Base64.NO_WRAP))
        assertEquals(1000L, read.getLong("totalSize"))
        // Offset 900 with length 500 is clipped to the 100 bytes left in the 1000-byte file.
        assertEquals(100, maps("readByteRange", """{"fileName":"city.pmtiles","offset":900,"length":500}""").answer.getInt("bytesRead"))
        // A negative offset, a zero length and 8388609 (one more than 8 × 1024 × 1024 = 8388608)
        // all fall outside the allowed range.
        for (bad in listOf(""""offset":-1,"length":1""", """"offset":0,"length":0""", """"offset":0,"length":8388609""")) {
            assertEquals("نطاق القراءة غير صالح (الحد الأقصى 8 MB لكل طلب)", maps("readByteRange", """{"fileName":"city.pmtiles",$bad}""").error)
        }
        // An offset equal to the size is past the last byte and is refused, unlike the clipped
        // read above.
        assertEquals("موضع القراءة يتجاوز حجم الملف", maps("readByteRange", """{"fileName":"city.pmtiles","offset":1000,"length":1}""").error)
        assertEquals("موضع القراءة (offset) مطلوب", maps("readByteRange", """{"fileName":"city.pmtiles","length":1}""").error)
    }

    @Test
    fun localTileServerAnswersFullRangedSuffixHeadOptionsAnd416() {
        val bytes = pack(1000)
        packs["city.pmtiles"] = bytes
        download("city.pmtiles")
        val server = maps("startLocalTileServer").answer
        // The same URL that getPackInfo reports as localUrl while the server runs.
        val file = server.getString("baseUrl") + "/city.pmtiles"
        assertEquals(file, maps("getPackInfo", """{"fileName":"city.pmtiles"}""").answer.getString("localUrl"))

        get(file).run {
            assertEquals(200, responseCode)
            assertArrayEquals(bytes, inputStream.readBytes())
        }
        get(file, range = "bytes=100-199").run {
            assertEquals(206, responseCode)
            assertEquals("bytes 100-199/1000", getHeaderField("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(100, 200), inputStream.readBytes())
        }
        get(file, range = "bytes=-10").run {
            assertEquals(206, responseCode)
            assertArrayEquals(bytes.copyOfRange(990, 1000), inputStream.readBytes())
        }
        get(file, "HEAD").run {
            assertEquals(200, responseCode)
            assertEquals("1000", getHeaderField("Content-Length"))
            assertEquals("bytes", getHeaderField("Accept-Ranges"))
        }
        get(file, "OPTIONS").run {
            assertEquals(204, responseCode)
            assertEquals("Range, If-None-Match", getHeaderField("Access-Control-Allow-Headers"))
        }
        get(file, range = "bytes=1000-").run {
            assertEquals(416, responseCode)
            assertEquals("bytes */1000", getHeaderField("Content-Range"))
        }
        assertEquals(404, get(server.getString("baseUrl") + "/none.pmtiles").responseCode)

        assertTrue(maps("stopLocalTileServer").answer.getBoolean("stopped"))
        // Once the server is stopped, connecting to the old URL throws.
        assertTrue(runCatching { get(file).responseCode }.isFailure)
    }

    @Test
    fun installedPacksAreListedCountedAndDeleted() {
        packs["a.pmtiles"] = pack(1000)
        packs["b.pmtiles"] = pack(3000)
        // b is installed before a, with its own packId and version, yet the list comes back a then
        // b.
        download("b.pmtiles", ""","packId":"north","version":"3"""")
        download("a.pmtiles")
        val listed = maps("listInstalledPacks").answer.getJSONArray("packs")
        assertEquals(listOf("a.pmtiles", "b.pmtiles"), (0 until listed.length()).map { listed.getJSONObject(it).getString("fileName") })
        assertEquals("north", listed.getJSONObject(1).getString("packId"))
        assertEquals("3", maps("getPackInfo", """{"fileName":"b.pmtiles"}""").answer.getString("version"))
        val stats = maps("getStorageStats").answer
        // usedBytes is the sum of both packs, 1000 + 3000.
        assertEquals(4000L, stats.getLong("usedBytes"))
        assertEquals(2, stats.getInt("packCount"))

        assertTrue(maps("deletePack", """{"fileName":"b.pmtiles"}""").answer.getBoolean("deleted"))
        assertEquals(1, maps("listInstalledPacks").answer.getJSONArray("packs").length())
        assertFalse(maps("getPackInfo", """{"fileName":"b.pmtiles"}""").answer.getBoolean("exists"))
        // Deleting also removes the entry from packs_index.json in the maps directory.
        assertFalse(File(maps, "packs_index.json").readText().contains("b.pmtiles"))
    }
}
