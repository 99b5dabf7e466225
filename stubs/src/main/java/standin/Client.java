// Part of the host stand-in: what the browser client would show. Lines (notifications, messages,
// confirmations, forms opened and closed, values) are printed as they happen and kept for a test
// to read; the open forms are kept, the newest on top (a form shown in another's container under them). Notes record what the stand-ins of outside
// services (permission, licence) were asked. A download is also written under downloads/ in the working directory.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Client {

    private static final List<String> LINES = new ArrayList<>();
    private static final List<String> NOTES = new ArrayList<>();
    private static final Deque<FormView> FORMS = new ArrayDeque<>();

    private Client() {
    }

    public static synchronized void show(String line) {
        LINES.add(line);
        System.out.println(line);
    }

    /** A download: its line, and the file under downloads/ from the bytes that the file service or the temp file cache holds. */
    public static void download(String url) {
        show("[download] " + url);
        try {
            byte[] bytes = kd.bos.fileservice.FileServiceFactory.read(url);
            java.io.InputStream temp = bytes != null ? null
                    : kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            if (temp != null) {
                bytes = temp.readAllBytes();
            }
            if (bytes != null) {
                java.nio.file.Path file = java.nio.file.Path.of("downloads", url);
                java.nio.file.Files.createDirectories(file.getParent());
                java.nio.file.Files.write(file, bytes);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static synchronized void note(String line) {
        NOTES.add(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized List<String> notes() {
        return new ArrayList<>(NOTES);
    }

    /** Forgets the lines, the notes and the open forms. */
    public static synchronized void clear() {
        LINES.clear();
        NOTES.clear();
        FORMS.clear();
    }

    static synchronized void opened(FormView view) {
        if (view.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            FORMS.addLast(view);
        } else {
            FORMS.push(view);
        }
    }

    static synchronized void closed(FormView view) {
        FORMS.remove(view);
    }

    /** The open forms, the user's form first. */
    public static synchronized List<FormView> forms() {
        return new ArrayList<>(FORMS);
    }

    /** The form the user works in: the newest one open. */
    public static synchronized FormView current() {
        return FORMS.peek();
    }
}
