/*
 * A single static helper that delegates to android.util.Base64, so callers never choose encoder
 * flags themselves.
 */
package com.belrivia.internal.thirdparty;

import android.util.Base64;

public final class Base64Utils {
    /**
     * Base64 on one line, with no line breaks.
     */
    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
