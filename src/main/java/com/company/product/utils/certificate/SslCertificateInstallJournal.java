package com.company.product.utils.certificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The journal of an installation of certificate files, kept on disk so that an installation cut short by a crash can be finished or rolled
 * back at the next start. It lists each file replaced, with the snapshot of its previous content (or that it did not exist), and the phase
 * the installation reached. Each change rewrites the journal atomically.
 */
public class SslCertificateInstallJournal {

	static final File JOURNAL = new File("tomcat/cert/.ssl-install-journal");

	/**
	 * The phases of an installation.
	 */
	public enum Phase {
		/** Snapshots are being taken; no file has been replaced yet. */
		PREPARING,
		/** Files are being replaced. */
		COMMITTING,
		/** All files are replaced; the database row of the queued certificate is not updated yet. */
		FILES_COMMITTED_DB_PENDING,
		COMMITTED,
		ROLLED_BACK
	}

	/**
	 * A file of the installation: its path, the path of the snapshot of its previous content (null when it did not exist), and whether
	 * the snapshot was completely written.
	 */
	public static class Entry {
		private final String target;
		private final String backup;
		private boolean complete;

		Entry(String target, String backup, boolean complete) {
			this.target = target;
			this.backup = backup;
			this.complete = complete;
		}

		public String getTarget() {
			return target;
		}

		public String getBackup() {
			return backup;
		}

		public boolean wasAbsent() {
			return backup == null;
		}

		public boolean isComplete() {
			return complete;
		}
	}

	/**
	 * A journal read back from disk.
	 */
	public static class Recovered {
		private final Phase phase;
		private final long queueRowId;
		private final List<Entry> entries;

		Recovered(Phase phase, long queueRowId, List<Entry> entries) {
			this.phase = phase;
			this.queueRowId = queueRowId;
			this.entries = entries;
		}

		public Phase getPhase() {
			return phase;
		}

		/**
		 * The id of the database row of the queued certificate, or -1.
		 */
		public long getQueueRowId() {
			return queueRowId;
		}

		public List<Entry> getEntries() {
			return entries;
		}

		/**
		 * Whether files may have been replaced without the installation finishing, so that they must be put back.
		 */
		public boolean needsRollback() {
			return phase == Phase.COMMITTING;
		}
	}

	private final List<Entry> entries = new ArrayList<>();
	private Phase phase = Phase.PREPARING;
	private long queueRowId = -1L;

	/**
	 * Records that the file is about to be replaced, with the snapshot of its content, or null when it does not exist.
	 */
	public synchronized void recordSnapshot(String target, String backup) throws IOException {
		entries.add(new Entry(target, backup, backup == null));
		write(phase, queueRowId, entries);
	}

	/**
	 * Records that the snapshot of the file is completely written.
	 */
	public synchronized void recordSnapshotComplete(String target) throws IOException {
		for (Entry entry : entries) {
			if (entry.target.equals(target)) {
				entry.complete = true;
			}
		}
		write(phase, queueRowId, entries);
	}

	/**
	 * Records the phase reached, with the id of the database row of the queued certificate (-1 for none).
	 */
	public synchronized void recordPhase(Phase newPhase, long rowId) throws IOException {
		phase = newPhase;
		queueRowId = rowId;
		write(phase, queueRowId, entries);
	}

	/**
	 * Removes the journal. A journal that cannot be removed stays on disk, and the next startup
	 * finds it and settles it, so the failure is not passed on.
	 *
	 * @return whether the journal is gone
	 */
	public synchronized boolean discard() {
		try {
			discardAt();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Removes the journal on disk, if there is one.
	 */
	public static void discardAt() throws IOException {
		Files.deleteIfExists(JOURNAL.toPath());
		forceDirectoryOf(JOURNAL);
	}

	/**
	 * The journal on disk, or null when there is none.
	 */
	public static Recovered read() throws IOException {
		if (!JOURNAL.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(JOURNAL.toPath())) {
			properties.load(in);
		}
		List<Entry> entries = new ArrayList<>();
		int count = Integer.parseInt(properties.getProperty("entries", "0"));
		for (int i = 0; i < count; i++) {
			entries.add(new Entry(properties.getProperty("entry." + i + ".target"), properties.getProperty("entry." + i + ".backup"),
					Boolean.parseBoolean(properties.getProperty("entry." + i + ".complete"))));
		}
		return new Recovered(Phase.valueOf(properties.getProperty("phase")), Long.parseLong(properties.getProperty("queueRowId", "-1")), entries);
	}

	/**
	 * Records on disk that the recovered installation is committed.
	 */
	public static void markCommittedAt(Recovered recovered) throws IOException {
		write(Phase.COMMITTED, -1L, recovered.getEntries());
	}

	/**
	 * Records on disk that the recovered installation is rolled back.
	 */
	public static void markRolledBackAt(Recovered recovered) throws IOException {
		write(Phase.ROLLED_BACK, -1L, recovered.getEntries());
	}

	/**
	 * Removes the snapshots of the recovered installation, and returns those that could not be removed.
	 */
	public static List<String> removeSnapshots(Recovered recovered) {
		List<String> remaining = new ArrayList<>();
		for (Entry entry : recovered.getEntries()) {
			if (entry.getBackup() == null) {
				continue;
			}
			File backup = new File(entry.getBackup());
			if (backup.exists() && !backup.delete()) {
				remaining.add(entry.getBackup());
			}
		}
		return remaining;
	}

	/**
	 * Forces the content of the file to disk; returns whether it could.
	 */
	public static boolean forceFile(File file) {
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
			channel.force(true);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Forces the entries of the folder of the file to disk, where the system allows it.
	 */
	public static void forceDirectoryOf(File file) {
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder == null) {
			return;
		}
		try (FileChannel channel = FileChannel.open(folder.toPath(), StandardOpenOption.READ)) {
			channel.force(true);
		} catch (IOException e) {
			// folders cannot be opened for forcing on every system; the rename that preceded it stands
		}
	}

	private static void write(Phase phase, long queueRowId, List<Entry> entries) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("phase", phase.name());
		properties.setProperty("queueRowId", Long.toString(queueRowId));
		properties.setProperty("entries", Integer.toString(entries.size()));
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			properties.setProperty("entry." + i + ".target", entry.getTarget());
			if (entry.getBackup() != null) {
				properties.setProperty("entry." + i + ".backup", entry.getBackup());
			}
			properties.setProperty("entry." + i + ".complete", Boolean.toString(entry.isComplete()));
		}
		JOURNAL.getAbsoluteFile().getParentFile().mkdirs();
		File temp = new File(JOURNAL.getPath() + ".tmp");
		try (OutputStream out = Files.newOutputStream(temp.toPath())) {
			properties.store(out, null);
		}
		forceFile(temp);
		Files.move(temp.toPath(), JOURNAL.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		forceDirectoryOf(JOURNAL);
	}
}
