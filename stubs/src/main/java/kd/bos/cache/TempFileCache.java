// Stand-in for the host platform's TempFileCache (files kept for a while under a URL), with only the members that this project calls.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    InputStream getInputStream(String url);

    String saveAsFullUrl(String fileName, InputStream in, int timeoutMs);
}
