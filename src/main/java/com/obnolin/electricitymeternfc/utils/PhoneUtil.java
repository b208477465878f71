/*
 * Reads the brand string set by the manufacturer in android.os.Build, fixed for the device.
 */
package com.obnolin.electricitymeternfc.utils;

import android.os.Build;

public class PhoneUtil {

    /**
     * 手机品牌
     */
    public static String getPhoneBrand() {
        return Build.BRAND;
    }
}
