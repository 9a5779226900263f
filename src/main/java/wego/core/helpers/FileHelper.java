/*
 * Resolves a classpath resource to a File, and writes text as UTF-8, creating parent directories
 * first.
 */
package wego.core.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileHelper {

    public static File getFile(String path, Class<?> clazz) throws Exception {
        return new File(clazz.getClassLoader().getResource(path).toURI());
    }

    public static void writeFile(String path, String text) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // A bare file name has no parent, so nothing is created and the file is written into
            // the working directory.
            file.getParentFile().mkdirs();
        }
        // With no options, Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
