// Stand-in for the host platform: temporary files served for download. A file is written to a folder of
// this machine's temp directory, and its URL is that file's.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    /** Saves the stream as a file of that name; the timeout (seconds) is not enforced here. */
    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        Path file = Files.createTempDirectory("tempfile").resolve(name);
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        return file.toUri().toString();
    }
}
