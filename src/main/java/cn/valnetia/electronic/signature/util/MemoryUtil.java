/*
 * Reports whether the data partition has at least 10 MB available, computed from StatFs as block
 * size times available block count.
 */
package cn.valnetia.electronic.signature.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class MemoryUtil {

    /**
     * 检查可用存储空间是否满足阀值
     * @return true可用，false不可用
     */
    public static boolean hasEnoughStorage() {
        long storage = getAvailableStorage();
        Log.i("MemoryManager", storage + "");
        // 可用存储小于10MB则不可用
        return storage >= 10 * 1024 * 1024;
    }

    /**
     * 获取可用存储空间
     */
    private static long getAvailableStorage() {
        // 获取数据目录
        File rootDir = Environment.getDataDirectory();
        // 获取存储空间信息
        StatFs stat = new StatFs(rootDir.getPath());
        // 获取块大小
        long blockSize = stat.getBlockSize();
        // 获取可用块数量
        long availBlocks = stat.getAvailableBlocks();
        // Both factors are long, so the product cannot overflow int; for example 4096-byte blocks
        // times 3000 free blocks give 12,288,000 bytes, above the 10,485,760 threshold.
        return blockSize * availBlocks;
    }
}
