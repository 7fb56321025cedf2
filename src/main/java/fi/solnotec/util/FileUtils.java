package fi.solnotec.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    //--------------------------------------------------
    //  INNER INTERFACES
    //--------------------------------------------------
    public interface ProgressListener {
        /**
         * Return false to stop reading. total is -1 or non-positive when the size is unknown.
         */
        boolean onProgressUpdate(int loaded, int total);
    }

    //--------------------------------------------------
    //  CONSTANT FIELDS
    //--------------------------------------------------
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    //--------------------------------------------------
    //  STATIC METHODS
    //--------------------------------------------------
    public static String getExternalMovieDir() {
        // The path is only built here; the directory is not created.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_MOVIES;
    }

    public static String getExternalImageDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_PICTURES;
    }

    /**
     * Fetches an extension from a file
     *
     * @param fileName is the name or the path of the file whose extension is searched
     * @param hasDot if true the dot is included in the extension
     * @return extension of the file if one was found, empty string otherwise
     */
    public static String getExtension(String fileName, boolean hasDot) {
        if (fileName == null) {
            return "";
        }
        int dotIndex = fileName.lastIndexOf(".");
        int nameIndex = fileName.lastIndexOf(File.separator) + 1;
        // Only a dot inside the file name counts, and not at its start, so ".hidden" and
        // "v1.2/README" have no extension. "a.tar.gz" gives ".gz", or "gz" without the dot.
        if (dotIndex != -1 && dotIndex > nameIndex) {   //dotIndex should be past the name's start!
            if (hasDot) {
                return fileName.substring(dotIndex);
            } else {
                return fileName.substring(dotIndex + 1);
            }
        }
        return "";
    }

    /**
     * Removes an extension from a file, if one is present
     *
     * @param fileName is the name or the path of the file from which the extension is to be removed
     * @return the file name without extension
     */
    public static String stripExtension(String fileName) {
        // For example, "clip.mp4" becomes "clip". Null is returned unchanged.
        String ext = getExtension(fileName, true);
        if (ext.length() > 0) {
            fileName = fileName.substring(0, fileName.length() - ext.length());
        }
        return fileName;
    }

    /**
     * For example, "frame.042" gives 42. A non-numeric or missing extension gives defaultValue.
     */
    public static int getExtensionAsInt(String fileName, int defaultValue) {
        String ext = getExtension(fileName, false);
        if (ext.length() > 0) {
            try {
                return Integer.parseInt(ext);
            } catch (NumberFormatException nfe) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Reads until EOF. The caller keeps ownership of in and must close it.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            out.close();
        }
    }

    /**
     * The array always has exactly size bytes. If EOF comes early, the rest stay zero, and the
     * caller cannot tell how many bytes were read. Bytes past size stay in the stream.
     */
    public static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] bytes = new byte[size];
        int offset = 0;
        int read;
        while (offset < size) {
            read = in.read(bytes, offset, size - offset);
            if (read == -1) {
                break;
            }
            offset += read;
        }

        return bytes;
    }

    /**
     *
     * @param in input stream to read
     * @param listener listens for progress and can interrupt the reading
     * @param expectedSize if known a positive number, or a negative number if not known
     * @return array containing the read bytes, or null if reading was interrupted by the listener
     * @throws IOException
     */
    public static byte[] readFully(InputStream in, ProgressListener listener, int expectedSize) throws IOException {
        // listener is called after every chunk, so it must not be null.
        if (expectedSize > 0) {
            //  Size is known in advance
            byte[] data = new byte[expectedSize];

            //  Read all data
            int read;
            int startPosition = 0;
            int readAtATime;

            //  Read until all requested data has arrived or EOF hit
            while (startPosition < expectedSize) {
                // Chunks are at most DEFAULT_BUFFER_SIZE, so progress is reported at least every
                // 2048 bytes. For example, 5000 bytes are read as 2048, 2048 and 904.
                readAtATime = (expectedSize - startPosition) > DEFAULT_BUFFER_SIZE ? DEFAULT_BUFFER_SIZE : (expectedSize - startPosition);
                read = in.read(data, startPosition, readAtATime);
                if (read == -1) {
                    break;
                }
                startPosition += read;
                //  Confirm read
                if (!listener.onProgressUpdate(startPosition, expectedSize)) {
                    //  Reading was interrupted, return null
                    return null;
                }
            }

            // On early EOF the tail of data stays zero-filled.
            return data;

        } else {
            //  Size is unknown, collect read bytes to ARRAY output stream
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;
                int totalRead = 0;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    totalRead += read;
                    //  Confirm read
                    if (!listener.onProgressUpdate(totalRead, -1)) {
                        //  Reading was interrupted, return null
                        return null;
                    }
                }
                return out.toByteArray();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Returns the bytes written, or -1 on a write failure, a listener cancel, or, when the size is
     * known, EOF before expectedSize. Write errors become -1, but read errors propagate. Neither
     * stream is closed.
     */
    public static int saveFully(InputStream in, OutputStream out, ProgressListener listener, int expectedSize) throws IOException {
        int written;
        int totalWritten = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        if (expectedSize > 0) {
            //  Size is known in advance
            //  Read until all requested data has arrived or EOF hit
            while (totalWritten < expectedSize) {
                int readAtATime = (expectedSize - totalWritten) > DEFAULT_BUFFER_SIZE ? DEFAULT_BUFFER_SIZE : (expectedSize - totalWritten);
                int read = in.read(buffer, 0, readAtATime);
                if (read == -1) {
                    break;
                }
                try {
                    out.write(buffer, 0, read);
                    written = read;
                } catch (IOException e) {
                    written = -1;
                }
                if (written >= 0) {
                    totalWritten += written;
                    //  Confirm read
                    if (!listener.onProgressUpdate(totalWritten, expectedSize)) {
                        //  Reading was interrupted, return -1
                        totalWritten = -1;
                        break;
                    }
                } else {
                    //  Writing failed
                    totalWritten = -1;
                    break;
                }
            }

            //  Less data than expected counts as a failure
            return (totalWritten < expectedSize ? -1 : totalWritten);

        } else {
            //  Size is unknown, calculate written bytes
            while (true) {
                int read = in.read(buffer, 0, DEFAULT_BUFFER_SIZE);
                if (read == -1) {
                    break;
                }
                try {
                    out.write(buffer, 0, read);
                    written = read;
                } catch (IOException e) {
                    written = -1;
                }
                if (written >= 0) {
                    totalWritten += written;
                    //  Confirm read
                    if (!listener.onProgressUpdate(totalWritten, expectedSize)) {
                        //  Reading was interrupted, return -1
                        totalWritten = -1;
                        break;
                    }
                } else {
                    //  Writing failed
                    totalWritten = -1;
                    break;
                }
            }

            // An empty stream returns 0.
            return totalWritten;
        }
    }

    public static byte[] loadFile(File file) throws FileNotFoundException, IOException {
        FileInputStream fis = null;
        byte[] buffer = null;

        try {
            fis = new FileInputStream(file);
            // The size is taken once from file.length(). If the file shrinks, zeros are left at
            // the end of the buffer.
            buffer = FileUtils.readFully(fis, (int) file.length());
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return buffer;
    }

    /**
     * Returns false if the file exists and overwrite is false, or if the path is a directory.
     * Write errors throw.
     */
    public static boolean saveFile(File file, byte[] buffer, boolean overwrite) throws FileNotFoundException, IOException {
        FileOutputStream fos = null;
        try {
            fos = getFileOutputStream(file, overwrite);
            if (fos != null) {
                fos.write(buffer);
            } else {
                return false;
            }
        } finally {
            if (fos != null) {
                fos.close();
            }

        }
        return true;
    }

    /**
     * Returns null instead of throwing for a refused overwrite or a directory.
     */
    private static FileOutputStream getFileOutputStream(File file, boolean overwrite) throws FileNotFoundException {
        if (file.isFile()) {
            if (overwrite) {
                file.delete();
            } else {
                //  File exists but we don't want to overwrite
                return null;
            }
        } else if (file.isDirectory()) {
            //  Path points to a directory
            return null;
        }
        return new FileOutputStream(file);
    }
}
