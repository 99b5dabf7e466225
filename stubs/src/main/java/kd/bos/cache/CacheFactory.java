// Stand-in for the host platform's CacheFactory, with only the members that this project calls.
// The temp file cache keeps the bytes in memory under a URL made from a sequence and the file name.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    private final TempFileCache tempFileCache = new TempFileCache() {
        @Override
        public InputStream getInputStream(String url) {
            byte[] bytes = FILES.get(url);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }

        @Override
        public String saveAsFullUrl(String fileName, InputStream in, int timeoutMs) {
            String url = "tempfile/" + SEQ.incrementAndGet() + "/" + fileName;
            try {
                FILES.put(url, in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return url;
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
