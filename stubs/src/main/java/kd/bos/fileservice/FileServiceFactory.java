// Stand-in for the host platform's FileServiceFactory, with only the members that this project calls.
// The attachment file service keeps the files in memory by path; each upload is recorded in the
// journal (channel "file").
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Journal;

public class FileServiceFactory {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private static final FileService ATTACHMENTS = item -> {
        try {
            FILES.put(item.getPath(), item.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Journal.record("file", item.getPath());
        return item.getPath();
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    /** The bytes stored under a path, or null. */
    public static byte[] read(String path) {
        return FILES.get(path);
    }
}
