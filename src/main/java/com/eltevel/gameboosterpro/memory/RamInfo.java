/*
 * Thin wrappers over MemoryInfo.read that return raw byte counts. Each call takes a new snapshot,
 * so the total and available values can come from different moments.
 */
package com.eltevel.gameboosterpro.memory;

import android.content.Context;

/**
 * Total and available RAM in bytes, from the system's memory info.
 */
public class RamInfo {

    public static long getTotalRam(Context context) {
        return MemoryInfo.read(context).totalMem;
    }

    public static long getAvailableRam(Context context) {
        return MemoryInfo.read(context).availMem;
    }
}
