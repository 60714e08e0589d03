/*
 * Walks a file or directory tree recursively and writes each regular file as one zip entry named
 * by its path relative to the source. zipPath owns the output stream, closes it in finally, and
 * turns any IOException into a logged false. Directories add no entries of their own, so empty
 * ones are absent from the archive.
 */
package com.bravetro.android.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * Writes every file under source (a directory or a single file) into the zip file at
     * destination, with paths relative to source. Returns false when writing fails.
     */
    public static boolean zipPath(File source, String destination) {
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destination));
            try {
                // A directory source starts with an empty prefix, so its children get no leading
                // slash: source logs holding logs/a/b.txt yields entry a/b.txt.
                addToZip(zip, source, source.isDirectory() ? "" : source.getName());
            } finally {
                zip.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Couldn't zip " + source + " to " + destination, e);
            return false;
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the directory cannot be listed; that subtree is then
            // skipped without error.
            if (children == null) {
                return;
            }
            for (File child : children) {
                addToZip(zip, child, name.isEmpty() ? child.getName() : name + "/" + child.getName());
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                zip.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        zip.closeEntry();
    }
}
