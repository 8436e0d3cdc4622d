/*
 * Turns a content, file or document Uri into a local file path. getPath branches on the Uri's
 * provider. External-storage documents are built into a path directly. Download and media ids are
 * looked up in the _data column through getDataColumn. Other content Uris are copied into a cache
 * folder by getFilePathFromContentUri. The directory helpers build, and create on disk, a fixed
 * chain of folders under the external storage root, which the cache copy and the camera output Uri
 * depend on.
 */
package com.bravenor.chat.util

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

object FileManagerUtility {
    fun getPath(context: Context, uri: Uri): String? {
        // Document Uris are only recognised from API 19 on; on older releases every Uri goes to
        // the scheme branch below.
        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // For the id "primary:Download/a.pdf" the split gives ["primary",
                // "Download/a.pdf"], so the path is the external storage root followed by
                // "/Download/a.pdf".
                val split = docId.split(Regex(":")).dropLastWhile { it.isEmpty() }.toTypedArray()

                val type = split[0]

                // Only the primary volume is resolved; any other volume falls through to the final
                // null.
                if ("primary".equals(type, true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else {
                // DownloadsProvider
                if (isDownloadsDocument(uri)) {
                    val id = DocumentsContract.getDocumentId(uri)
                    // A numeric downloads id is looked up; any other id is copied like other
                    // content Uris.
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            id.toLongOrNull() ?: return getFilePathFromContentUri(context, uri))

                    return getDataColumn(context, contentUri, null, null)
                } else {
                    if (isMediaDocument(uri)) {
                        // MediaProvider
                        val docId = DocumentsContract.getDocumentId(uri)
                        // An id such as "image:17" splits into the type "image" and the row id
                        // "17", which becomes the one argument of the _id selection.
                        val split = docId.split(Regex(":")).dropLastWhile { it.isEmpty() }.toTypedArray()

                        val type = split[0]

                        // A type other than image, video or audio leaves this null, and no path
                        // is found.
                        var contentUri: Uri? = null
                        when (type) {
                            "image" ->
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" ->
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" ->
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }

                        val selection = "_id=?"
                        val selectionArgs = arrayOf(split[1])

                        return getDataColumn(context, contentUri ?: return null, selection, selectionArgs)
                    }
                }
            }
        } else {
            // A Uri without a scheme throws NullPointerException; content Uris are copied to the
            // cache and file Uris give their path unchanged.
            val scheme = uri.scheme ?: throw NullPointerException()
            if ("content".equals(scheme, ignoreCase = true)) {
                return getFilePathFromContentUri(context, uri)
            } else if ("file".equals(scheme, ignoreCase = true)) {
                return uri.path
            }
        }
        // Reached for document Uris from other providers, for non-primary volumes and for schemes
        // other than content or file.
        return null
    }

    /**
     * Returns the absolute path of a new cache copy, or null when no display name is found or any
     * step throws before the copy returns.
     */
    private fun getFilePathFromContentUri(context: Context, contentUri: Uri): String? {
        var path: String? = null
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            val filename: String? = getFileNameFromContentUri(context, contentUri)

            if (filename == null) {
                return null
            }

            val fileExtension: String = getFileExtension(filename).toLowerCase()
            // The display name "Photo.JPEG" becomes "<random uuid>.jpg", so repeated copies of one
            // Uri never overwrite each other.
            val generateFileName = UUID.randomUUID().toString() + "." + if (fileExtension == "jpeg") "jpg" else fileExtension
            val file = File(getCacheDirectory(), generateFileName)

            val fileDescriptor = context.contentResolver.openFileDescriptor(contentUri, "r")
                    ?: throw NullPointerException()
            inputStream = ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor)
            outputStream = FileOutputStream(file)

            copyContentFromInputStreamToOutputStream(inputStream, outputStream)
            path = file.absolutePath
        } catch (e: Exception) {
            e.stackTrace
        } finally {
            // Both streams are closed whatever happened above; closing the AutoCloseInputStream
            // also closes the descriptor it wraps.
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (e: IOException) {
                e.stackTrace
            }

        }
        return path
    }

    /**
     * Copies in 1024-byte chunks until read returns zero or -1; a null output stream means nothing
     * is read.
     */
    private fun copyContentFromInputStreamToOutputStream(inp: InputStream, os: OutputStream?) {
        if (os == null) {
            return
        }
        try {
            val buf = ByteArray(1024)
            var len: Int = inp.read(buf)
            while (len > 0) {
                os.write(buf, 0, len)
                len = inp.read(buf)
            }
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.

     * @param context The context.
     * *
     * @param uri The Uri to query.
     * *
     * @param selection (Optional) Filter used in the query.
     * *
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * *
     * @return The value of the _data column, which is typically a file path.
     */
    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {

        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            // Only the first row is read; with no row or a null cursor the result is null, and
            // query errors are not caught here.
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return null
    }

    fun getFileNameFromContentUri(context: Context, uri: Uri): String? {
        var cursor: Cursor? = null
        var filename: String? = null
        try {
            // Reads DISPLAY_NAME from the first row; an empty result or any error gives null.
            cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }
        } catch (e: Exception) {
            e.stackTrace
        } finally {
            cursor?.close()
        }

        return filename
    }

    fun getFileExtension(fileName: String): String {
        var extension = ""
        try {
            // "Photo.JPEG" gives "jpeg"; a name without a dot such as "README" gives "readme",
            // since lastIndexOf returns -1 and the substring starts at 0.
            extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase()
        } catch (ignored: Exception) {
        }

        return extension
    }

    fun getCacheDirectory(): String {
        val cache = File(FileManagerUtility.getApplicationDirectoryPath(), ".cache")
        if (!cache.isDirectory) {
            cache.mkdirs()
        }
        return cache.absolutePath
    }

    fun getApplicationDirectoryPath(): String {
        // The root of every folder this object creates, so the cache and document folders all sit
        // under it.
        val applicationFolder = File(Environment.getExternalStorageDirectory().toString(), "ExoplayerDemo")
        if (!applicationFolder.isDirectory) {
            applicationFolder.mkdirs()
        }
        return applicationFolder.absolutePath
    }

    fun getCaptureImageOutputUri(context: Context): Uri {
        var outputFileUri: Uri? = null
        try {
            val sentDocumentDirectory = File(FileManagerUtility.getSentDocumentDirectoryPath())
            val uuid = UUID.randomUUID()
            // The authority must match a FileProvider declared by the app and covering this
            // folder, otherwise getUriForFile throws; only the Uri is built, not the file.
            outputFileUri = FileProvider.getUriForFile(context, "com.bravenor.chat.provider", File(sentDocumentDirectory, "$uuid.jpg"))
        } catch (e: Exception) {

        }
        // If any step above failed the Uri is still null, and this throws NullPointerException.
        return outputFileUri!!
    }

    fun getSentDocumentDirectoryPath(): String {
        // Resolves to "<application folder>/XPrivateChat documents/XPrivateChat sent docs"; mkdirs
        // creates missing levels and changes nothing when they exist.
        val path = File(getTenoImagesDirectoryPath(), "XPrivateChat sent docs")
        path.mkdirs()
        return path.absolutePath
    }

    fun getTenoImagesDirectoryPath(): String {
        val path = File(getApplicationDirectoryPath(), "XPrivateChat documents")
        path.mkdirs()
        return path.absolutePath
    }

    /**
     * @param uri
     * *       The Uri to check.
     * *
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri
     * *       The Uri to check.
     * *
     * @return Whether the Uri authority is DownloadsProvider.
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri
     * *       The Uri to check.
     * *
     * @return Whether the Uri authority is MediaProvider.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
