/*
 * Combines a Gson container factory with file helpers, a web bundle installer and a few network
 * and byte utilities. The kind passed in picks what construct() returns and what toString()
 * reports. installWebBundle checks the manifest, then fetches each resource with downloadBytes and
 * verifies it with checksumMatches before writing it into a temporary folder. Only after every
 * resource and the entry file are in place does it rename that folder to the version folder. Any
 * failure deletes the temporary folder and rethrows.
 */
package app.filesystem

import ad.reward.ByteHexFormatter
import app.config.Defaults
import app.web.WebManifestResponse
import app.web.WebResource
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.internal.ObjectConstructor
import com.ss.android.downloadlib.activity.WebSocketConnectCallback
import logging.Logger
import okhttp3.Protocol
import okhttp3.internal.publicsuffix.PublicSuffixDatabase
import okio.Buffer
import okio.Sink
import okio.sink
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

/**
 * Each construct() call returns a new empty container, so instances can be shared without sharing
 * data.
 */
class SystemFileSystem(val kind: Int) : ObjectConstructor<Any>, Defaults {
    // The argument is not used; this always creates kind 2.
    constructor(other: SystemFileSystem?) : this(2)

    // The kind selects which empty container is created.
    override fun construct(): Any = when (kind) {
        // Kinds 5 to 8 give collections and 9 to 12 give maps; every other kind, such as 0 or 14,
        // gives a LinkedTreeMap built with true.
        5 -> TreeSet<Any>()
        6 -> LinkedHashSet<Any>()
        7 -> ArrayDeque<Any>()
        8 -> arrayListOf<Any>()
        9 -> ConcurrentSkipListMap<Any, Any>()
        10 -> ConcurrentHashMap<Any, Any>()
        11 -> TreeMap<Any, Any>()
        12 -> LinkedHashMap<Any, Any>()
        else -> LinkedTreeMap<Any, Any>(true)
    }

    /**
     * A false result from delete counts as a failure only while the file still exists, so deleting
     * a missing file logs nothing.
     */
    fun deleteFile(file: File) {
        if (!file.delete() && file.exists()) {
            Logger.fileError("failed to delete $file")
        }
    }

    /**
     * Works depth first, emptying each subdirectory before deleting it; the top directory itself
     * is kept, and the first failed delete logs and ends the whole call.
     */
    fun deleteRecursively(file: File) {
        file.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                deleteRecursively(child)
            }

            if (!child.delete()) {
                Logger.fileError("failed to delete $child")
                return
            }
        } ?: Logger.fileError("not a readable directory: $file")
    }

    fun installWebBundle(manifest: WebManifestResponse, callback: WebSocketConnectCallback) {
        // The target folder travels in callback.lock and must be a File.
        val targetDir = callback.lock as File
        val version = manifest.webVersion ?: run {
            Logger.manifestError("Missing webVersion")
            return
        }
        // The version names one folder right under the target folder.
        if (File(targetDir, version).canonicalFile.parentFile != targetDir.canonicalFile) {
            // For example, "a/b" has parent target/a and ".." resolves above target, so both throw
            // here.
            Logger.pathError("Unsafe version: $version")
            throw IllegalStateException("Unsafe version: $version")
        }

        // Falls back to index.html when the manifest names no entry; it is checked only after all
        // downloads.
        val entry = manifest.entry ?: "index.html"
        val resources = manifest.resources
        // Other update types, and an empty resource list, only log and return, before anything
        // touches the disk.
        if (manifest.updateType != "resource_list" &&
            manifest.updateType != "resource_manifest"
        ) {
            Logger.manifestError("Invalid web manifest")
            return
        }

        if (resources.isEmpty()) {
            Logger.manifestError("Invalid web manifest")
            return
        }

        // Downloads land in a "<version>.tmp" sibling so the version folder never holds a
        // half-written bundle.
        val tempDir = File(targetDir, "$version.tmp")
        if (tempDir.exists()) {
            // This is Kotlin's File.deleteRecursively extension, which also removes tempDir
            // itself, not the one-argument member above.
            tempDir.deleteRecursively()
        }

        tempDir.mkdirs()

        try {
            for (asset in resources as List<WebResource>) {
                val relativePath = asset.path

                // The string tests reject the plain escape forms; the last test compares canonical
                // paths element by element, so "/t/v.tmp2/x" would not count as inside "/t/v.tmp".
                if (relativePath.isBlank() ||
                    relativePath.startsWith("/") ||
                    relativePath.contains("../") ||
                    relativePath == ".." ||
                    relativePath.contains("\\") ||
                    !File(tempDir, relativePath).canonicalFile.toPath()
                        .startsWith(tempDir.canonicalFile.toPath())
                ) {
                    Logger.pathError("Unsafe path: $relativePath")
                    throw IllegalStateException("Unsafe path: $relativePath")
                }

                // Holds the latest download failure so that exception, not a generic one, is
                // rethrown when every URL fails.
                var lastError: Throwable? = null
                var success = false

                // Only download failures fall through to the next URL.
                for (url in asset.urls) {
                    val bytes = try {
                        downloadBytes(url)
                    } catch (error: Throwable) {
                        lastError = error
                        continue
                    }
                    // Bytes are verified before anything is written, so the temporary folder holds
                    // only files that match their hashes.
                    if (!checksumMatches(bytes, asset.sha256)) {
                        throw IllegalStateException("SHA-256 mismatch: $relativePath")
                    }

                    val outputFile = File(tempDir, relativePath)
                    // Creates folders for nested paths such as "js/app.js" on demand.
                    outputFile.parentFile?.mkdirs()
                    FileOutputStream(outputFile).use {
                        it.write(bytes)
                    }

                    success = true
                    break
                }

                if (!success) {
                    // An empty urls list leaves lastError null, giving the "All URLs failed"
                    // error.
                    throw lastError ?: IllegalStateException("All URLs failed: $relativePath")
                }
            }

            // Checked only once every resource has been written.
            val entryFile = File(tempDir, entry)
            if (!entryFile.exists()) {
                throw IllegalStateException("Missing entry: $entry")
            }

            val finalDir = File(targetDir, version)
            // An existing copy of this version is removed first so the rename has a free target.
            if (finalDir.exists()) {
                finalDir.deleteRecursively()
            }
            val ok = tempDir.renameTo(finalDir)
            if (!ok) {
                throw IllegalStateException("Failed to install web bundle: $version")
            }
        } catch (error: Throwable) {
            // Covers the path and checksum throws above as well as I/O errors, then passes the
            // same exception on.
            tempDir.deleteRecursively()
            throw error
        }
    }

    fun fileExists(file: File) = file.exists()

    fun atomicMove(
        source: File,
        target: File,
    ) {
        // The target is removed before the rename; a failed rename is only logged and the method
        // returns normally.
        deleteFile(target)
        if (!source.renameTo(target)) {
            Logger.renameError("failed to rename ", source, target)
        }
    }

    fun openSink(file: File): Sink {
        try {
            // Fails with FileNotFoundException when parent folders are missing; they are then
            // created and the open is retried once, and a second failure propagates.
            return file.sink()
        } catch (_: FileNotFoundException) {
            file.parentFile.mkdirs()
            return file.sink()
        }
    }
    override fun toString(): String {
        val kind = kind
        when (kind) {
            // Only kind 14 has a fixed name.
            14 -> return "FileSystem.SYSTEM"
            else -> return super.toString()
        }
    }

    companion object {
        // Binary search over newline-separated, sorted rules in bytesToSearch.
        fun findMatchingRule(
            bytesToSearch: ByteArray,
            rules: Array<ByteArray>,
            labelIndex: Int,
        ): String? {
            // lo and hi are byte offsets into the data, not rule indexes; each probe snaps mid
            // back to the start of the line holding it.
            var lo = 0
            var hi = bytesToSearch.size
            while (lo < hi) {
                var mid = (lo + hi) / 2
                // With no earlier newline, mid reaches -1 and the increment makes it 0, so the
                // first line needs no leading newline.
                while (mid > -1 && bytesToSearch[mid] != '\n'.code.toByte()) {
                    mid--
                }
                mid++

                var end = 1
                // Every line, including the last, must end with a newline for this scan to stop.
                while (bytesToSearch[mid + end] != '\n'.code.toByte()) {
                    end++
                }

                val publicSuffixLength = mid + end - mid
                var compareResult: Int
                var currentLabelIndex = labelIndex
                var currentLabelByteIndex = 0
                var publicSuffixByteIndex = 0
                var expectDot = false

                // Walks the labels from labelIndex onward as if joined by dots, so ["co","uk"]
                // compares as "co.uk" against the line's bytes.
                while (true) {
                    val byte0 = if (!expectDot) {
                        // Masking to 0..255 orders bytes as unsigned values.
                        rules[currentLabelIndex][currentLabelByteIndex].toInt() and 0xFF
                    } else {
                        expectDot = false
                        '.'.code
                    }
                    val byte1 = bytesToSearch[mid + publicSuffixByteIndex].toInt() and 0xFF
                    compareResult = byte0 - byte1
                    if (compareResult != 0) break
                    publicSuffixByteIndex++
                    currentLabelByteIndex++
                    if (publicSuffixByteIndex == publicSuffixLength) break
                    if (rules[currentLabelIndex].size == currentLabelByteIndex) {
                        if (currentLabelIndex == rules.lastIndex) break
                        currentLabelIndex++
                        currentLabelByteIndex = -1
                        expectDot = true
                    }
                }

                // A positive result means the target sorts after this line, so the search moves
                // right; a negative result moves it left.
                if (compareResult >= 0) {
                    if (compareResult <= 0) {
                        // With all compared bytes equal, the side with more bytes left sorts
                        // later; for example, target "co" against line "com" leaves 0 and 1, so
                        // the search moves left.
                        val publicSuffixBytesLeft = publicSuffixLength - publicSuffixByteIndex
                        var ruleLabelBytesLeft = rules[currentLabelIndex].size - currentLabelByteIndex
                        for (i in currentLabelIndex + 1 until rules.size) {
                            ruleLabelBytesLeft += rules[i].size
                        }
                        if (ruleLabelBytesLeft < publicSuffixBytesLeft) {
                            hi = mid - 1
                            continue
                        }
                        if (ruleLabelBytesLeft > publicSuffixBytesLeft) {
                            lo = end + mid + 1
                            continue
                        }
                        // Only equal leftovers mean an exact match, and the whole line is
                        // returned.
                        return String(bytesToSearch, mid, publicSuffixLength, StandardCharsets.UTF_8)
                    }
                    lo = end + mid + 1
                } else {
                    hi = mid - 1
                }
            }
            return null
        }

        fun isAndroid() = "Dalvik" == System.getProperty("java.vm.name")

        /**
         * Each name is written as one length byte followed by its UTF-8 bytes, so "h2" becomes
         * 0x02 'h' '2', the ALPN wire format.
         */
        fun encodeProtocols(protocols: List<Protocol>) = Buffer().apply {
            for (protocol in protocolNames(protocols)) {
                writeByte(protocol.length)
                writeUtf8(protocol)
            }
        }.readByteArray()

        fun downloadBytes(url: String): ByteArray {
            // Each call opens a new uncached GET with a 15 s connect timeout and a 30 s timeout
            // per read.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                useCaches = false
            }
            try {
                if (conn.responseCode !in 200..299) {
                    throw IllegalStateException("Bad response: " + conn.responseCode)
                }
                val input = conn.inputStream
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var total = 0
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    total += n
                    // The 2 MiB cap (2,097,152 bytes) is checked while streaming, so an oversized
                    // body fails before it is fully buffered.
                    if (total > 2 * 1024 * 1024) {
                        throw IllegalStateException("Response too large")
                    }
                    out.write(buf, 0, n)
                }
                return out.toByteArray()
            } finally {
                // Runs on success and on every throw, including a bad status.
                conn.disconnect()
            }
        }

        /**
         * Drops HTTP/1.0 and keeps the order of the others.
         */
        fun protocolNames(protocols: List<Protocol>) = protocols
            .filter { it != Protocol.HTTP_1_0 }
            .mapTo(arrayListOf<String>(), Protocol::toString)

        fun checksumMatches(bytes: ByteArray, expected: String): Boolean {
            val digest = MessageDigest
                .getInstance("SHA-256")
                .digest(bytes)
                .joinToString("", transform = ByteHexFormatter(4) as (Byte) -> CharSequence)
                .lowercase()
                .toByteArray(Charsets.UTF_8)

            // Both sides are lowercased, so the expected hex can come in either case; a length
            // difference returns false before any comparison.
            val wanted = expected.lowercase().toByteArray(Charsets.UTF_8)
            if (digest.size != wanted.size) return false

            // Constant-time comparison.
            var result = 0
            for (i in digest.indices) {
                // Any differing byte leaves a set bit in result, and the loop always visits every
                // byte.
                result = result or (digest[i].toInt() xor wanted[i].toInt())
            }
            return result == 0
        }
    }
}
