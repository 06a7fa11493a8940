/*
 * Provides static file and stream helpers that read a whole file into a string, write a string's
 * encoded bytes to a stream, and delete a directory tree depth-first.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** Kotlin's file helpers as Java statics. */
public final class FileUtils {
    private FileUtils() {
    }

    public static String readText(File file, Charset charset) throws IOException {
        // The whole file is read into memory first; bytes that are not valid in the charset become
        // replacement characters rather than an error.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /** Writes the text to the stream; the caller closes it. */
    public static void writeText(OutputStream out, String text, Charset charset) throws IOException {
        // Characters the charset cannot encode are replaced rather than reported.
        out.write(text.getBytes(charset));
    }

    /** Deletes the file or the directory with all it holds; true when everything went. */
    public static boolean deleteRecursively(File file) {
        boolean deleted = true;
        // listFiles returns null for a plain file, or when the directory cannot be listed, which
        // ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= keeps the loop going after a failed child, so every child is still tried.
                deleted &= deleteRecursively(child);
            }
        }
        // delete runs first, and a file that is already gone counts as removed. A directory that
        // still holds a child fails delete and makes the result false.
        return (file.delete() || !file.exists()) && deleted;
    }
}
