package com.bravenor.chat.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageUtil {
    companion object {
        /**
         * Downscales by a power of two toward 800x800, then lowers JPEG quality by 5 from 100
         * until under 716800 bytes (700 KB). Writes the result into the app cache as fileName and
         * returns that path, or null when the file is no image or cannot be written.
         */
        fun resizeAndCompressImageBeforeSend(context: Context, filePath: String, fileName: String): String? {
            val options = BitmapFactory.Options()
            // This first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            options.inSampleSize = calculateInSampleSize(options, 800, 800)
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bitmap = BitmapFactory.decodeFile(filePath, options) ?: return null

            var compressQuality: Int = 100
            var streamLength : Int = 0
            do {
                val bmpStream = ByteArrayOutputStream()
                Log.d("compressBitmap", "Quality: $compressQuality")
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream)
                val byteArray = bmpStream.toByteArray()
                streamLength = byteArray.size
                // Quality drops after each measurement, so the write uses 5 less than the level
                // that passed, e.g. if 85 fits, the file is written at 80.
                compressQuality -= 5
                Log.d("compressBitmap", "Size: " + (streamLength / 1024).toString() + " kb")
            } while (streamLength >= 716800)

            var imagePath: String? = null
            try {
                Log.d("compressBitmap", "cacheDir: " + context.cacheDir)
                imagePath = context.cacheDir.absolutePath + File.separator + fileName
                FileOutputStream(imagePath).use { fos ->
                    // Use the compress method on the BitMap object to write image to the OutputStream
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos)
                    fos.flush()
                }
            } catch (e: Exception) {
                CrashManager.logError(e)
                imagePath = null
            }

            return imagePath
        }
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            Log.d("MemoryInformation", "image height: $height---image width: $width")
            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2
                }
            }
            Log.d("MemoryInformation", "inSampleSize: $inSampleSize")
            return inSampleSize
        }
    }

}
