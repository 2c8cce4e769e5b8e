/*
 * Builds local storage paths under a configurable root.
 */
package com.synefen.flink.streaming.cores.utils;

import java.nio.file.Paths;

/**
 * 本地存储目录(根目录由系统属性flink.storage.root指定, 默认在java.io.tmpdir下)
 */
public class StorageUtil {
    public final static String STORAGE_ROOT = "flink.storage.root";

    public static String getTmpPath() {
        return getPath("tmp");
    }

    public static String getPath(String name) {
        // The property is read on each call. For example, with it unset and java.io.tmpdir at
        // /tmp, getTmpPath gives /tmp/flink-storage/tmp.
        String root = System.getProperty(STORAGE_ROOT, Paths.get(System.getProperty("java.io.tmpdir"), "flink-storage").toString());
        return Paths.get(root, name).toString();
    }
}
