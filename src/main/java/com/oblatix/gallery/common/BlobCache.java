/*
 * Stores each entry as a file named by its key in hex with a ".blob" suffix, next to a version
 * file. The entry count and byte total are counted once at construction and then kept up to date
 * in memory by the synchronized methods. lookup refreshes a file's modification time, and insert
 * uses that time as the entry's age when it evicts.
 */
package com.oblatix.gallery.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache with one file per key. When the entry count or the total size passes its limit, the
 * oldest entries are removed until both are back at three quarters of the limit.
 */
public class BlobCache {
    private final File dir;
    private final int maxEntries;
    private final long maxBytes;
    private int entries;
    private long bytes;

    public BlobCache(File dir, int maxEntries, long maxBytes, int version) throws IOException {
        this.dir = dir;
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
        dir.mkdirs();
        File versionFile = new File(dir, "version");
        // A missing version file reads as null and never matches, so a new directory, or one
        // written with another version, loses all its entries.
        if (!String.valueOf(version).equals(readText(versionFile))) {
            clear();
            FileOutputStream out = new FileOutputStream(versionFile);
            out.write(String.valueOf(version).getBytes("UTF-8"));
            out.close();
        }
        for (File f : entryFiles()) {
            entries++;
            bytes += f.length();
        }
    }

    public synchronized byte[] lookup(long key) throws IOException {
        File f = entryFile(key);
        if (!f.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int n = 0;
            // read may return fewer bytes than asked for, so it loops until the array is full; an
            // early end of file is an error.
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) throw new IOException("short read " + f);
                n += r;
            }
        } finally {
            in.close();
        }
        f.setLastModified(System.currentTimeMillis());
        return data;
    }

    public synchronized void insert(long key, byte[] data) throws IOException {
        dir.mkdirs();
        File f = entryFile(key);
        // Replacing a key first takes the old file out of the count and size, so the totals are
        // not counted twice.
        if (f.isFile()) {
            entries--;
            bytes -= f.length();
        }
        // Data goes to a file without the ".blob" suffix and is then renamed, so a partly written
        // entry is never listed or counted.
        File tmp = new File(dir, "tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            throw new IOException("cannot write " + f);
        }
        entries++;
        bytes += data.length;
        if (entries > maxEntries || bytes > maxBytes) {
            File[] files = entryFiles();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            // Deletes the oldest files first until both totals are at or below three quarters:
            // with maxEntries 100, inserting the 101st entry deletes 26 files and leaves 75.
            for (int i = 0; i < files.length
                    && (entries > maxEntries * 3 / 4 || bytes > maxBytes * 3 / 4); i++) {
                long len = files[i].length();
                if (files[i].delete()) {
                    entries--;
                    bytes -= len;
                }
            }
        }
    }

    public synchronized void clear() {
        // Only ".blob" files are removed, and the version file stays.
        for (File f : entryFiles()) {
            f.delete();
        }
        entries = 0;
        bytes = 0;
    }

    private File entryFile(long key) {
        // Long.toHexString treats the key as unsigned, so key 255 names "ff.blob" and a negative
        // key gives sixteen hex digits.
        return new File(dir, Long.toHexString(key) + ".blob");
    }

    private File[] entryFiles() {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory, which counts as no
        // entries.
        if (files == null) {
            return new File[0];
        }
        int n = 0;
        for (File f : files) {
            if (f.getName().endsWith(".blob")) files[n++] = f;
        }
        return Arrays.copyOf(files, n);
    }

    private static String readText(File f) throws IOException {
        if (!f.isFile()) {
            return null;
        }
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            // Takes a single read; an empty file returns -1, which Math.max turns into an empty
            // string.
            return new String(b, 0, Math.max(0, in.read(b)), "UTF-8");
        } finally {
            in.close();
        }
    }
}
