/*
 * Builds a device label from the manufacturer and model, joined by one space.
 */
package com.bravavan.guarantee.tools;

import android.os.Build;

/**
 * 设备信息
 */
public class EquipmentUtil {

    // 设备型号，如 "Xiaomi MI 8"
    public static String getSystemDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
