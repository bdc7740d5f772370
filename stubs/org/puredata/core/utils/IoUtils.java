// Stand-in for libpd's IoUtils. Only extractZipResource is provided: it unzips
// the stream into a folder and refuses entries that would land outside it.
package org.puredata.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IoUtils {

    public static List<File> extractZipResource(InputStream in, File dir, boolean overwrite)
            throws IOException {
        List<File> files = new ArrayList<>();
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File file = new File(dir, entry.getName());
            if (!file.getCanonicalPath().startsWith(root)) {
                throw new IOException("zip entry outside target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                mkdirs(file);
                continue;
            }
            mkdirs(file.getParentFile());
            if (file.exists() && !overwrite) {
                continue;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            files.add(file);
        }
        return files;
    }

    private static void mkdirs(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create folder: " + folder);
        }
    }
}
