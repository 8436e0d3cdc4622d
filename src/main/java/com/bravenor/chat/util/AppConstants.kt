package com.bravenor.chat.util

class AppConstants {
    object Constants {
        /**
         * Shown as HTML beside the registration and terms buttons.
         */
        const val TNCLINK =
            "By continuing you agree to the <a href=\"https://messages.example/terms\">Terms and Conditions</a>."
    }
}
