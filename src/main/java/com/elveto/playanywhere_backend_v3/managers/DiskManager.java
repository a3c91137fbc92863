package com.elveto.playanywhere_backend_v3.managers;

import java.io.File;
import java.util.Locale;

/** Sizes of the track cache: what it holds and what it could hold. */
public class DiskManager
{
    private static DiskManager instance;

    public static synchronized DiskManager getInstance()
    {
        if (instance == null)
            instance = new DiskManager();
        return instance;
    }

    /** Cache capacity: the free space where the tracks live plus what the cache already takes. */
    public long totalMemory()
    {
        return CacheManager.getTracksDir().getUsableSpace() + cachedSize();
    }

    /** Bytes of the track files. */
    public long cachedSize()
    {
        long size = 0;
        File[] files = CacheManager.getTracksDir().listFiles();
        if (files != null)
            for (File f : files)
                size += f.length();
        return size;
    }

    public String formatSize(long bytes)
    {
        if (bytes >= 1L << 30)
            return String.format(Locale.US, "%.1f GB", bytes / (double) (1L << 30));
        return String.format(Locale.US, "%.1f MB", bytes / (double) (1L << 20));
    }
}
