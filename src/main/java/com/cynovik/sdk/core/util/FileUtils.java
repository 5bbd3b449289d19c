/*
 * Extracts zip archives into folders and saves or loads files holding serialized objects. The
 * unzipArchive methods derive or receive a target folder, clear it and delegate to
 * unzipLocalFileThrow, which rejects entries resolving outside the target; a failed extraction
 * removes the partial folder. Saving goes through SaveToFileTask, which writes a sibling temporary
 * file and renames it over the target, with subclasses choosing the stream wrapper and what is
 * written.
 */
package com.cynovik.sdk.core.util;

import io.reactivex.Single;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Extracts into a folder named after the archive minus its last ".zip", e.g. tour_3.zip under
     * dest becomes dest/tour_3; returns null for a name without ".zip" or on any extraction
     * failure, after deleting the partial folder.
     */
    public static File unzipArchive(File file, File dest) {

        String homeFileName = file.getName();
        int zipIndex = homeFileName.lastIndexOf(".zip");
        if (zipIndex == -1) {
            return null;
        }

        File returnFile = new File(dest, homeFileName.substring(0, zipIndex));
        // Clearing first stops files from an earlier extraction mixing with the new entries.
        org.apache.commons.io.FileUtils.deleteQuietly(returnFile);

        if (unzipLocalFile(file, returnFile)) {
            return returnFile;
        } else {
            org.apache.commons.io.FileUtils.deleteQuietly(returnFile);
        }

        return null;
    }

    /**
     * Same naming as unzipArchive, but errors surface as exceptions: a wrong name gives
     * IllegalArgumentException and a failed directory creation gives IOException.
     */
    public static File unzipArchiveThrow(File file, File dest) throws IOException {

        String homeFileName = file.getName();
        int zipIndex = homeFileName.lastIndexOf(".zip");
        if (zipIndex == -1) {
            throw new IllegalArgumentException(homeFileName + " is not a zip file.");
        }

        File returnFile = new File(dest, homeFileName.substring(0, zipIndex));
        org.apache.commons.io.FileUtils.deleteQuietly(returnFile);

        try {
            if (!unzipLocalFileThrow(file, returnFile)) {
                throw new IOException("Failed to create folder while extracting " + homeFileName);
            }
            return returnFile;
        } catch (Throwable t) {
            org.apache.commons.io.FileUtils.deleteQuietly(returnFile);
            throw t;
        }

    }

    /**
     * Extracts straight into dest rather than a derived subfolder, buffering the stream to a
     * temporary file in the cache root because ZipFile reads from a file.
     */
    public static File unzipArchive(InputStream input, File dest) throws IOException {
        File tempFile = File.createTempFile("tmp", "zip", LfyResource.getCacheRootPath());
        try {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(input, tempFile);
            org.apache.commons.io.FileUtils.deleteQuietly(dest);
            if (unzipLocalFile(tempFile, dest)) {
                return dest;
            } else {
                org.apache.commons.io.FileUtils.deleteQuietly(dest);
            }
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(tempFile);
        }

        return null;
    }

    /**
     * Nothing runs until the Single is subscribed; it emits the extracted folder or the error from
     * unzipArchiveThrow.
     */
    public static Single<File> unzipArchiveObservable(final File archiveFile, final File target, final boolean deleteArchive) {
        return Single.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                try {
                    return unzipArchiveThrow(archiveFile, target);
                } finally {
                    // Runs after both success and failure, so with deleteArchive set a failed
                    // archive is deleted too.
                    if (deleteArchive) {
                        org.apache.commons.io.FileUtils.deleteQuietly(archiveFile);
                    }
                }
            }
        });
    }

    //解压zip文件
    public static boolean unzipLocalFileThrow(File file,
                                              File dest) throws IOException {
        // result starts as whether dest exists or could be created; once any directory creation
        // fails the loop stops and false is returned, leaving earlier entries on disk.
        boolean result = false;
        result = createDirIfNotExists(dest);
        ZipFile zipFile = null;
        try {
            byte data[] = new byte[8192];
            zipFile = new ZipFile(file);
            Enumeration<?> zipEnum = zipFile.entries();
            while (result && zipEnum.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipEnum.nextElement();

                File destFile = new File(dest, entry.getName());
                // Canonical paths resolve ../ segments before the check, so a name like ../x lands
                // outside and is rejected; comparing with dest plus a separator keeps a sibling
                // such as /data/out2 from passing as a child of /data/out.
                String canonicalPath = destFile.getCanonicalPath();
                String destCanonicalPath = dest.getCanonicalPath();
                // 防止条目写到目标文件夹之外
                if (!canonicalPath.equals(destCanonicalPath)
                        && !canonicalPath.startsWith(destCanonicalPath + File.separator)) {
                    throw new SecurityException("insecure file");
                }

                if (entry.isDirectory()) {
                    result = createDirIfNotExists(destFile);
                } else {
                    // Entries can arrive without a separate directory entry for their folder, so
                    // the parent is created before writing.
                    result = createDirIfNotExists(destFile.getParentFile());
                    BufferedInputStream is = null;
                    BufferedOutputStream dest1 = null;
                    try {
                        is = new BufferedInputStream(zipFile.getInputStream(entry));
                        int curSize = 0;
                        dest1 = new BufferedOutputStream(new FileOutputStream(
                                destFile));
                        while ((curSize = is.read(data, 0, data.length)) != -1) {
                            dest1.write(data, 0, curSize);
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (dest1 != null) {
                            dest1.close();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // The zip is closed on the error path too, and the original throwable is rethrown.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw t;
        }
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    //解压zip文件
    public static boolean unzipLocalFile(File file,
                                         File dest) {
        // Turns every IOException, including ZipException, and SecurityException into a false
        // result; other unchecked exceptions still propagate.
        boolean result = false;
        try {
            result = unzipLocalFileThrow(file, dest);
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true when the path already exists or mkdirs created it with its parents.
     */
    public static boolean createDirIfNotExists(File dir) {
        boolean ret = true;
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns true if a regular file is already there; otherwise creates missing parent folders
     * and the file, reporting false if either step fails.
     */
    public static boolean createFileIfNotExists(File file) throws IOException {
        boolean ret = true;
        if (!file.isFile()) {
            File pathFile = file.getParentFile();
            if (!(pathFile.isDirectory() || pathFile.mkdirs()) || !file.createNewFile()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns the deserialized object, or null when the file is missing, unreadable, corrupt or
     * names an unknown class; the stream is closed in every case.
     */
    public static Object readObjectFromFile(File file) {
        ObjectInputStream is = null;
        Object value = null;
        try {
            is = new ObjectInputStream(new FileInputStream(file));
            value = is.readObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }

        }

        return value;
    }

    /**
     * Writes one object with Java serialization; getOutputStream wraps the file stream in
     * ObjectOutputStream so the cast in actualSave holds, and the two must change together.
     */
    public static class SaveObjectToFileTask extends SaveToFileTask {
        private Object mObject;

        public SaveObjectToFileTask(Object obj) {
            this.mObject = obj;
        }

        protected void actualSave(OutputStream os) throws IOException {
            ((ObjectOutputStream) os).writeObject(this.mObject);
        }

        protected OutputStream getOutputStream(FileOutputStream fos) throws IOException {
            return new ObjectOutputStream(fos);
        }
    }

    /**
     * Template for saving through a temporary file: subclasses supply actualSave and may wrap the
     * stream in getOutputStream.
     */
    public abstract static class SaveToFileTask {

        public SaveToFileTask() {
        }

        /**
         * Returns the rename result, e.g. state.bin is written as state.bin.tmp first so a failed
         * write leaves the previous state.bin intact.
         */
        public boolean save(String filePath) {
            boolean res = false;
            File tempf = new File(filePath + ".tmp");
            OutputStream os = null;
            boolean closed = true;

            try {
                // A leftover temporary file from an earlier attempt is removed; if none exists the
                // parent folders are created instead.
                if (tempf.exists()) {
                    tempf.delete();
                } else {
                    tempf.getParentFile().mkdirs();
                }

                tempf.createNewFile();
                os = this.getOutputStream(new FileOutputStream(tempf));
                this.actualSave(os);
                res = true;
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here still runs the finally block, which closes the stream; the target
                // file is not touched.
                return res;
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        closed = false;
                    }
                }

            }

            // 未能写完或关闭临时文件时不替换目标文件
            if (os == null || !closed) {
                return res;
            }
            return tempf.renameTo(new File(filePath));
        }

        protected abstract void actualSave(OutputStream os) throws IOException;

        protected OutputStream getOutputStream(FileOutputStream fos) throws IOException {
            return fos;
        }
    }
}
