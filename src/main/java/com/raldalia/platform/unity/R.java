package com.raldalia.platform.unity;

final class R {
    /**
     * Generated resource holder, empty because no attributes are defined.
     */
    static final class attr {
    }

    static final class style {
        /**
         * Generated resource identifier for AppTheme. It is not hand-maintained.
         */
        public static int AppTheme=0x7f040000;
    }
}
