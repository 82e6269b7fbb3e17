/*
 * Asks ActivityManager for a fresh memory snapshot on every call. read is package-visible, so
 * RamInfo shares the same query.
 */
package com.eltevel.gameboosterpro.memory;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Reads the system's memory info. Total memory is in bytes, available memory in MB.
 */
public class MemoryInfo {

    static ActivityManager.MemoryInfo read(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static long getTotalMemory(Context context) {
        return read(context).totalMem;
    }

    public static long getAvailableMemoryMb(Context context) {
        // Integer division by 1048576 (1024 × 1024) drops the remainder: 3,000,000,000 bytes gives
        // 2861 MB.
        return read(context).availMem / 1048576;
    }
}
