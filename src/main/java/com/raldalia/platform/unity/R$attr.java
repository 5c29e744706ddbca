package com.raldalia.platform.unity;

/**
 * Generated resource holder, empty because no attributes are defined.
 */
final class attr {
    }
