package com.company.product.services.indexing.core;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Writes the file index of the volumes of a VM, one CSV file per volume, while it is collected.
 * The files stay open for writing until the session is closed. Writes may come from another
 * thread than the one that opened the session.
 */
public class FileSystemIndexWriterSession implements AutoCloseable {

    /**
     * The columns of every index file, in order.
     */
    static final String[] HEADER = {"path", "directory", "size", "created", "modified"};

    private static final String CSV_EXTENSION = ".csv";

    private final File folder;
    private final Map<File, CSVWriter> writers = new LinkedHashMap<>();
    private boolean closed;

    public FileSystemIndexWriterSession(File folder) {
        this.folder = folder;
    }

    /**
     * Creates one empty index file per disk UUID, in that order, named after the indexing UUID
     * and the disk UUID. Each starts with the header line.
     */
    public synchronized List<File> createEmptyFiles(String uuid, List<String> diskUuids) throws IOException {
        assertOpen();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create the folder " + folder.getAbsolutePath());
        }
        List<File> files = new ArrayList<>(diskUuids.size());
        for (String diskUuid : diskUuids) {
            File file = new File(folder, toFileName(uuid, diskUuid));
            Files.deleteIfExists(file.toPath());
            CSVWriter writer = open(file);
            writer.writeNext(HEADER);
            writer.flush();
            files.add(file);
        }
        return files;
    }

    /**
     * Appends the objects to the index file, one line each.
     */
    public synchronized void write(File file, List<FileIndexingObject> objects) throws IOException {
        assertOpen();
        CSVWriter writer = writers.get(file);
        if (writer == null) {
            writer = open(file);
        }
        for (FileIndexingObject object : objects) {
            writer.writeNext(new String[]{
                    object.getPath(),
                    String.valueOf(object.isDirectory()),
                    String.valueOf(object.getSize()),
                    String.valueOf(object.getCreated()),
                    String.valueOf(object.getModified())});
        }
        writer.flush();
    }

    /**
     * Closes and deletes the index files of the indexing UUID, the files given and any other left
     * in the folder under that UUID.
     */
    public synchronized void deleteFileIndexingTempFiles(String uuid, List<File> files) {
        List<File> toDelete = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    toDelete.add(file);
                }
            }
        }
        File[] leftovers = folder.listFiles((dir, name) -> name.startsWith(uuid + "_") && name.endsWith(CSV_EXTENSION));
        if (leftovers != null) {
            for (File file : leftovers) {
                if (!toDelete.contains(file)) {
                    toDelete.add(file);
                }
            }
        }
        for (File file : toDelete) {
            closeQuietly(writers.remove(file));
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Closes every index file; they are kept.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        IOException failure = null;
        for (CSVWriter writer : writers.values()) {
            try {
                writer.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        writers.clear();
        if (failure != null) {
            throw failure;
        }
    }

    static String toFileName(String uuid, String diskUuid) {
        return uuid + "_" + diskUuid + CSV_EXTENSION;
    }

    private CSVWriter open(File file) throws IOException {
        CSVWriter writer = new CSVWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND), StandardCharsets.UTF_8));
        writers.put(file, writer);
        return writer;
    }

    private void assertOpen() throws IOException {
        if (closed) {
            throw new IOException("The index writer session is closed");
        }
    }

    private static void closeQuietly(CSVWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                // the file is deleted anyway
            }
        }
    }
}
