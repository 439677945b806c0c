/*
 * Stores chat images as files named by image id under the app's files directory. prepareDirectory
 * must run first: it creates media/<userId> and sets mediaDir, which getImageFile, and through it
 * hasImage, saveImage and loadBitmap, resolve against. saveImage moves a file into place by
 * copying through FileChannels and then deleting the source. getImageDirectory is separate and
 * static: it builds image/<userId> from UserProvider's current user id and returns null if it
 * cannot create either level.
 */
package com.ralmevan.geappkit.webchatkit.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class FileProvider {

    // Singleton

    private static FileProvider instance;
    private static final Object lock = new Object();

    public static FileProvider getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new FileProvider();
            }
            return instance;
        }
    }

    private FileProvider() {
    }

    // Tools

    private File mediaDir;

    public void prepareDirectory(int userId) {

        File mediaRoot = new File(AppContextHolder.getInstance().getContext().getFilesDir(), "media");
        // mkdir results are ignored here, so a failed creation only shows up later as failing
        // saves or missing images.
        if (!mediaRoot.exists()) {
            //noinspection ResultOfMethodCallIgnored
            mediaRoot.mkdir();
        }

        // Replaces mediaDir on every call, so preparing for another user redirects every later
        // lookup.
        this.mediaDir = new File(mediaRoot, Integer.toString(userId));
        if (!this.mediaDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            this.mediaDir.mkdir();
        }
    }

    public boolean hasImage(int imageId) {
        File image = this.getImageFile(imageId);
        return image.exists();
    }

    /**
     * Returns true only after a full copy, and the source is deleted then, with its delete result
     * ignored; on IOException, false is returned and the destination may be left partly written.
     */
    public boolean saveImage(File srcImageFile, int imageId) {

        File destImageFile = this.getImageFile(imageId);

        FileChannel srcFileChannel = null;
        FileChannel destFileChannel = null;

        try
        {
            // The source opens first, so a missing one leaves the destination untouched.
            srcFileChannel = new FileInputStream(srcImageFile).getChannel();
            destFileChannel = new FileOutputStream(destImageFile).getChannel();
            srcFileChannel.transferTo(0, srcFileChannel.size(), destFileChannel);
            // Closed before deleting so the source file is released; the finally block closes it
            // again, which has no effect on a closed channel.
            srcFileChannel.close();
            srcImageFile.delete();
            return true;
        }
        catch (IOException ignore) { }
        finally
        {
            try {
                if (srcFileChannel != null)
                    srcFileChannel.close();
                if (destFileChannel != null)
                    destFileChannel.close();
            }
            catch (IOException ignore) { }
        }

        return false;
    }

    /**
     * Returns null when the file is missing or BitmapFactory cannot decode it.
     */
    public Bitmap loadBitmap(int imageId) {

        Bitmap image = null;

        File imageFile = this.getImageFile(imageId);
        if (imageFile.exists()) {
            image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }

        return image;
    }

    public File getImageFile(int imageId) {

        // Locale.US keeps ASCII digits whatever the device locale, so image 42 becomes "42.jpg".
        String filename = String.format(Locale.US,"%d.jpg", imageId);
        return new File(this.mediaDir, filename);
    }

    public static File getImageDirectory() {

        // Uses the "image" folder, not "media", and returns null rather than a directory it could
        // not create.
        File imagesRoot = new File(AppContextHolder.getInstance().getContext().getFilesDir(), "image");
        if (!imagesRoot.exists() && !imagesRoot.mkdir()) {
            return null;
        }

        File imagesDir = new File(imagesRoot, Integer.toString(UserProvider.getInstance().getUserId()));
        if (!imagesDir.exists() && !imagesDir.mkdir()) {
            return null;
        }

        return imagesDir;
    }
}
