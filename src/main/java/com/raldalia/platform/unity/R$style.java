package com.raldalia.platform.unity;

final class style {
        /**
         * Generated resource identifier for AppTheme. It is not hand-maintained.
         */
        public static int AppTheme=0x7f040000;
    }
