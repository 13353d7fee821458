/*
 * Rotates the core dump directory named by the CoreDumpLocator. Each run removes empty
 * subdirectories and deletes the oldest entries until only the newest three remain. It then zips
 * every remaining subdirectory into a sibling .zip file and removes the subdirectory once its
 * archive is complete. Entries are ordered by last-modified time, and plain files, directories and
 * earlier .zip archives all count toward the kept three. compress reports success through the
 * _compressed field, which compressAndRotate reads right after each call, so both must run on one
 * thread in that order.
 */
package com.vmware.vise.util.core.dump;

import com.vmware.vise.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task implementation responsible for dump rotation.
 * It rotates the dump directory and removes all old
 * but the newest MAX_DUMPS, keeping the rest in compressed form.
 *
 */
public class CoreDumpRotation implements Runnable {

    private static final Log _logger = LogFactory.getLog(CoreDumpRotation.class);

    private CoreDumpLocator _coreDumpLocator;

    private String _dumpDirectory;

    /**
     * Result of the latest compress call: cleared at its start and set true only after every entry
     * was written and the streams were closed.
     */
    private boolean _compressed;

    /**
     * How many of the newest top-level entries survive a rotation, whatever their kind.
     */
    private static final int MAX_DUMPS = 3;

    public CoreDumpRotation(CoreDumpLocator coreDumpLocator) {
        _coreDumpLocator = coreDumpLocator;
    }
    @Override
    public void run() {
        compressAndRotate();
    }

    /**
     * Starts dump rotation
     */
    private void compressAndRotate() {
        setDumpDirectory();
        _logger.info("Performing core dump rotation in " + _dumpDirectory);
        File baseDumpDirectory = new File(_dumpDirectory);
        if (!baseDumpDirectory.isDirectory()) {
            return;
        }
        // delete empty dump directories
        for (File file : baseDumpDirectory.listFiles()) {
            // Empty directories are removed first so that they do not take one of the three kept
            // places.
            if (file.isDirectory() && file.list().length==0) {
                file.delete();
            }
        }
        // delete old dump files/folders
        File[] sortedFiles = sortByOldest(baseDumpDirectory.listFiles());
        // The array is sorted oldest first, so every index below length minus three is surplus.
        // With 5 entries, i runs over 0 and 1; with 3 or fewer, the bound is zero or negative and
        // nothing is deleted.
        for (int i = 0; i < sortedFiles.length - MAX_DUMPS; i++) {
            if (sortedFiles[i].isDirectory()) {
                FileUtil.deleteDir(sortedFiles[i]);
            } else {
                sortedFiles[i].delete();
            }
        }
        // compress all
        for (File directory : sortByOldest(baseDumpDirectory.listFiles())) {
            if (directory.isDirectory()) {
                compress(directory);
                // The directory is removed only when its archive was completed; after a failure it
                // stays, next to whatever partial .zip was written.
                if (_compressed) {
                    FileUtil.deleteDir(directory);
                }
            }
        }
    }

    private void setDumpDirectory() {
        _dumpDirectory = _coreDumpLocator.getCoreDumpDirectory();
    }

    /**
     * Sorts the given array in place by ascending lastModified time and returns that same array;
     * null elements compare equal to everything.
     */
    private File[] sortByOldest(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a==null || b==null) {
                    return 0;
                }
                long x = a.lastModified();
                long y = b.lastModified();
                if (x > y) {
                    return 1;
                } else if (x < y) {
                    return -1;
                } else return 0;
            }
        });
        return files;
    }

    /**
     * Compress a folder.
     * @param source Directory
     */
    private void compress(File source) {
        ZipOutputStream zipOS = null;
        FileOutputStream fos = null;
        // Cleared first so that any exception below leaves the flag false for the caller.
        _compressed = false;
        try {
            // The archive is written beside the directory, e.g. dumps/d1 becomes dumps/d1.zip, so
            // it joins the entries counted by later rotations.
            fos = new FileOutputStream(source.getPath() + ".zip"); // Create a file output stream
            zipOS = new ZipOutputStream(new BufferedOutputStream(fos)); // Create the ZIP stream
            final int BUFFER = 2048; // Buffer size
            byte data[] = new byte[BUFFER];
            String files[] = source.list();
            // Compressor Section
            for (int i = 0; i < files.length; i++) {
                BufferedInputStream bis = null;
                try {
                    // entries of source.list() are relative to the source directory
                    FileInputStream fis = new FileInputStream(new File(source, files[i]));
                    bis = new BufferedInputStream(fis, BUFFER);

                    // Each entry takes the plain child name, so the archive holds a flat list of
                    // the directory's children.
                    ZipEntry entry = new ZipEntry(files[i]); // Create a new ZipEntry
                    zipOS.putNextEntry(entry); // Store entry

                    int count;
                    while ((count = bis.read(data, 0, BUFFER)) != -1) {
                        zipOS.write(data, 0, count); // writing into file
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    if (bis != null) {
                        bis.close();
                    }
                }
            }
            zipOS.close();
            fos.close();
            _compressed = true;
        } catch (Exception e) {
            _logger.error("Exception while compressing " + source, e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (zipOS != null) {
                    zipOS.close();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }
}
