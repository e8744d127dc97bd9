/*
 * Reads, writes and deletes UTF-8 text files through one lazily created shared instance. Also
 * checks whether a game file exists under PackageUtils.preloadAbsPath or in the bundled assets.
 * IOExceptions are printed and become "" or false instead of being thrown.
 */
package com.solvomex.shendu.ewan.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读写工具
 */
public class FileUtils {
    private static FileUtils instance;
    /**
     * Sets the chunk size for reads in getFileContent. It is public, so changing it affects every
     * later read through the shared instance.
     */
    public int bufferSize = 8192;

    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * 写入文本，父目录不存在时新建
     */
    public void writeContent(String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // FileOutputStream does not create parent directories. If mkdirs fails, the open below
        // throws and the catch prints it.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // Opening truncates any existing file, so the new content replaces the old content
            // completely.
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取文本，文件不存在时返回 ""
     */
    public String getFileContent(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            int len;
            // Reading stops when read returns -1. The whole byte buffer is decoded once at the
            // end, so a UTF-8 character split across two chunks still decodes correctly.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void deleteFile(String path) {
        // The boolean result is dropped, so deleting a missing file does nothing and reports
        // nothing.
        new File(path).delete();
    }

    /**
     * 文件在预加载目录中，或随包放在 assets 的 game/ 下
     */
    public boolean hasFile(String name, Context context) {
        // The preload directory is checked first, and the assets are opened only if the file is
        // not found there. The trailing '/' on preloadAbsPath is what joins it to name.
        if (new File(PackageUtils.preloadAbsPath + name).exists()) {
            return true;
        }
        try {
            InputStream in = context.getAssets().open("game/" + name);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
