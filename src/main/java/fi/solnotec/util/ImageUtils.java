/*
 * Captures the current OpenGL frame as a Bitmap and writes bitmaps to numbered JPEG files.
 * screenshot converts GL's RGBA bytes, stored bottom row first, into the ARGB layout and top-down
 * row order that Bitmap uses. exportJPG picks the first unused file name and compresses the bitmap
 * into it.
 */
package fi.solnotec.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class ImageUtils {
    //----------------------------------------------------------------------------------------------
    // STATIC METHODS
    //----------------------------------------------------------------------------------------------
    /**
     * Reads the current GL frame buffer into a bitmap.
     */
    public static Bitmap screenshot(GL10 gl, int width, int height) {
        System.gc();
        int screenshotSize = width * height;
        // Four bytes per pixel, one each for R, G, B and A.
        ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
        bb.order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
        int pixelsBuffer[] = new int[screenshotSize];
        // With little-endian native order, the bytes R, G, B, A read as the int 0xAABBGGRR, which
        // the loop below turns into 0xAARRGGBB.
        bb.asIntBuffer().get(pixelsBuffer);
        System.gc();

        for (int i = 0; i < screenshotSize; i++) {
            // The alpha and green channels' positions are preserved while the red and blue are swapped
            pixelsBuffer[i] = ((pixelsBuffer[i] & 0xff00ff00)) | ((pixelsBuffer[i] & 0x000000ff) << 16) | ((pixelsBuffer[i] & 0x00ff0000) >> 16);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Starting at the last row's offset with a stride of -width copies rows from the end of
        // the buffer upward. This flips the image vertically, because glReadPixels fills rows from
        // the bottom of the frame.
        bitmap.setPixels(pixelsBuffer, screenshotSize - width, -width, 0, 0, width, height);
        System.gc();

        return bitmap;
    }



    /**
     * Saves the bitmap as a numbered JPEG file under external storage.
     *
     * @return path of the saved file, or null on failure
     */
    public static String exportJPG(final Bitmap bitmap, final String dirPath, final String fileNamePrefix) {
        // dirPath is appended to the storage root as given, with no separator added between them.
        String dir = Environment.getExternalStorageDirectory().toString() + dirPath;
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        File destDir = new File(dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // Covers both a failed mkdirs and a path that exists as a regular file.
        if (!destDir.isDirectory()) {
            return null;
        }

        OutputStream outStream;
        int fileNum = -1;
        String fullFileName;
        File fullFile;
        // Tries prefix000.jpg, prefix001.jpg and so on until a name is free; past 999 the number
        // grows to four digits.
        do {
            fileNum++;
            fullFileName = dir + fileNamePrefix + String.format("%03d", fileNum) + ".jpg";
            fullFile = new File(fullFileName);
        } while (fullFile.exists());

        try {
            outStream = new FileOutputStream(fullFile);
            try {
                // JPEG quality 90 on the 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fullFileName;
    }
}
