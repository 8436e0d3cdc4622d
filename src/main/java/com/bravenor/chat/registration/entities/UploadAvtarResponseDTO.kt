/*
 * Describes an uploaded avatar file by name, type and size.
 */
package com.bravenor.chat.registration.entities

data class UploadAvtarResponseDTO constructor(val fileName : String, val fileType: String, val size:Long)
