/*
 * Downloads a set of remote files into a local folder using several threads that share one queue.
 * The first worker reuses the upload bean's already connected channel and leaves it open, while
 * each other worker opens and later closes its own connection with the bean's settings. Workers
 * poll files until the queue is empty, recreate each file's parent folders under the destination,
 * and report each file's start, byte progress and finish through the shared progress event. Once
 * all workers have joined, one recorded failure is rethrown to the caller.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

public class DownloadWorkers {

	UploadBean uploadBean;

	/**
	 * One slot per concurrent transfer; maxTransfers must be at least 1 because the constructor
	 * fills slot 0.
	 */
	final Worker[] workers;
	/**
	 * All workers share this queue, and the blocking queue's poll is thread-safe, so each file is
	 * taken by one worker only.
	 */
	final Queue<RemoteFile> downloadQueue;
	final String remotePath;
	ByteProgressEvent progressEvent;
	File destDir;

	public DownloadWorkers(UploadBean uploadBean, ByteProgressEvent progressEvent, Set<RemoteFile> remoteFiles, String remotePath, int maxTransfers, File destDir) {
		this.uploadBean = uploadBean;
		this.progressEvent = progressEvent;
		downloadQueue = new LinkedBlockingQueue<>(remoteFiles);
		this.remotePath = remotePath;
		this.destDir = destDir;
		workers = new Worker[maxTransfers];
		// The main worker borrows the bean's connected delegate; the other slots are filled only
		// when downloadFiles runs.
		workers[0] = new Worker(uploadBean.getRemoteFS());
	}

	void downloadFiles() throws RemoteFSException, IOException, OperationAbortedException, InterruptedException {
		destDir.mkdir();
		for (int i = 1; i < workers.length; i++) {
			workers[i] = new Worker(i);
		}
		for (Worker worker : workers) {
			worker.start();
		}
		for (Worker worker : workers) {
			worker.join();
		}
		// When several workers failed, the one latest in array order wins, because t is
		// overwritten on each hit.
		Throwable t = null;
		for (Worker worker : workers) {
			if (worker.throwable == null) {
				continue;
			} else {
				t = worker.throwable;
			}
		}
		// Known types are rethrown as they are; any other Throwable is only printed, and the
		// method then returns normally.
		if (t != null) {
			if (t instanceof OperationAbortedException) {
				throw (OperationAbortedException) t;
			} else if (t instanceof InterruptedException) {
				throw (InterruptedException) t;
			} else if (t instanceof IOException) {
				throw (IOException) t;
			} else if (t instanceof RemoteFSException) {
				throw (RemoteFSException) t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				t.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Called from worker threads on each progress callback. The reported total is the bytes of
	 * finished files plus the partial bytes of files still in flight: 10,000 done plus 300 and 700
	 * in progress gives 11,000.
	 */
	void fireFileProcessingProgress() {
		progressEvent.processed = uploadBean.processedBytes.get() + getBytesInProgress();
		uploadBean.fireFileProcessingProgress(progressEvent);
	}

	private long getBytesInProgress() {
		long totalBytesInProgress = 0;
		for (Worker worker : workers) {
			if (worker.isAlive()) {
				totalBytesInProgress += worker.currentFileByteProgress;
			}
		}
		return totalBytesInProgress;
	}

	private class Worker extends Thread implements RemoteFSProgressMonitor {

		RemoteFSDelegate channel;

		/**
		 * False only for the main worker, whose connection belongs to the upload bean.
		 */
		boolean disconnectOnDone = true;
		Throwable throwable;
		/**
		 * Bytes of the current file so far. It is reset to 0 after each file so those bytes are
		 * not counted twice once they are added to processedBytes.
		 */
		long currentFileByteProgress;
		/**
		 * Parent path of the previous file, so that mkdirs runs only when the folder changes.
		 */
		String currentPath = "";

		public Worker(int i) {
			super("Download worker " + (i + 1));
			setDaemon(true);
		}

		public Worker(RemoteFSDelegate connectedDelegate) {
			super("Main download worker");
			channel = connectedDelegate;
			disconnectOnDone = false;
			connectedDelegate.setProgressMonitor(this);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				if (channel == null) {
					prepareConnection();
				}
				downloadFiles();
			} catch (RemoteFSException | IOException | OperationAbortedException t) {
				throwable = t;
			}
			if (disconnectOnDone) {
				try {
					channel.disconnect();
				} catch (RemoteFSException | IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void bytesTransferred(long bytes) {
			currentFileByteProgress = bytes;
			DownloadWorkers.this.fireFileProcessingProgress();
		}

		/**
		 * Keeps the trailing slash: "a/b/c.jpg" gives "a/b/", and a bare "c.jpg" gives "".
		 */
		private String getParentPath(RemoteFile rf) {
			String fullPath = rf.getFullPath();
			int slashIndex = fullPath.lastIndexOf('/');
			return slashIndex != -1 ? fullPath.substring(0, slashIndex + 1) : "";
		}

		private void downloadFiles() throws RemoteFSException, IOException, OperationAbortedException {
			File curDir = destDir;
			for (RemoteFile rf; (rf = downloadQueue.poll()) != null;) {
				String path = rf.getFullPath();
				String parentPath = getParentPath(rf);
				if (!currentPath.equals(parentPath)) {
					curDir = resolveInDestDir(parentPath);
					curDir.mkdirs();
					currentPath = parentPath;
				}
				File f = resolveInDestDir(path);
				progressEvent.update(f.getParentFile().getName(), f.getName(), uploadBean.processedBytes.get() + getBytesInProgress());
				uploadBean.fireFileProcessingStarted(progressEvent);
				// Abort is checked before the local file is opened and again after the finish
				// notice, so here it takes effect only between files.
				if (progressEvent.isAborted()) {
					throw new OperationAbortedException();
				}
				try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
					channel.get(IO.combinePaths(remotePath, path), os);
				}
				currentFileByteProgress = 0;
				uploadBean.processedBytes.addAndGet(rf.size());
				uploadBean.fireFileProcessingFinished(progressEvent);
				if (progressEvent.isAborted()) {
					throw new OperationAbortedException();
				}
			}
		}

		/**
		 * Canonical paths resolve "..", so a remote name like "../x" that would land outside
		 * destDir raises an IOException instead of being written.
		 */
		private File resolveInDestDir(String relPath) throws IOException {
			File f = new File(destDir, relPath);
			if (!f.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
				throw new IOException("Remote path outside destination folder: " + relPath);
			}
			return f;
		}

		private void prepareConnection() throws RemoteFSException, IOException {
			// The new delegate reports progress to this worker before it connects, as the main
			// worker's delegate does from its constructor.
			channel = RemoteFSBean.createInstance();
			channel.setProgressMonitor(this);
			connect();
		}

		private void connect() throws RemoteFSException, IOException {
			UploadBean ub = uploadBean;
			channel.setProtocol(ub.getProtocol());
			channel.setForceUTF8(ub.isFtpForceUTF8());
			channel.setPassiveMode(ub.isPassiveMode());
			channel.setPort(ub.getFtpPort());
			channel.setTrackDiskSpaceUsage(ub.isMyjalbum());
			channel.connect(ub.getFtpServer(), ub.getFtpUser(), ub.getFtpPassword());
		}
	}
}
