package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handle read and write operations for SRF store
 */
public class SrfStore {
	private static final Logger logger = LoggerFactory.getLogger(SrfStore.class);
	// SRF location
	private String location;
	// Last modified timestamp
	private long lastModified;
	// If asynchronous access is required or not
	private boolean async = false;
	// Executor for asynchronous read/write
	private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

	/**
	 * Create SRF object with set repository location
	 * 
	 * @param location
	 * @param async
	 */
	public SrfStore(String location, boolean async) {
		this.location = location;
		this.async = async;
	}

	public final String getLocation() {
		return this.location;
	}

	/**
	 * Save the data to a file at the specified path
	 * 
	 * @param stream
	 * @param path
	 * @throws SrfException
	 */
	public void save(byte[] stream, String path) {
		if (async) {
			// Write with timeout
			final String finalPath = path;
			final byte[] finalStream = stream;
			final SrfStore store = this;
			Boolean result = false;
			try {
				// The async path writes through writeBytes, which opens with SYNC so data reaches
				// the device before the call returns true.
				Callable<Boolean> callable = new Callable<Boolean>() {
					public Boolean call() {
						return store.writeBytes(finalStream, finalPath);
					}
				};
				List<Callable<Boolean>> callableList = Arrays.asList(callable);
				// invokeAll with a timeout cancels the task if it runs past 30 seconds;
				// future.get() then throws CancellationException, which lands in the generic catch
				// and leaves result false.
				List<Future<Boolean>> futureList = executor.invokeAll(callableList, 30000, TimeUnit.MILLISECONDS);
				if (futureList.size() == 1) {
					Future<Boolean> future = futureList.get(0);
					result = future.get();
				}
			} catch (InterruptedException e) {
				logger.error("Write timeout when saving SRF file : {}", e.getMessage());
			} catch (ExecutionException e) {
				logger.error("Error during save processing when saving SRF file : {}", e.getMessage());
			} catch (Exception e) {
				logger.error("Error when saving SRF file : {}", e.getMessage());
			}
			// Every async failure path, including timeout and interruption, ends here as
			// SAVING_FILE_FAILED; the specific cause is only logged.
			if (!result) {
				throw new SrfException("SAVING_FILE_FAILED", "SRF save failed");
			}
		} else {
			// Write without timeout
			FileOutputStream fileOutputStream = null;
			try {
				// resolveFile throws SrfException with code 1005 when the path escapes the store
				// location, before any file is opened.
				File newFile = resolveFile(path);
				// This opens with truncate semantics, so an existing file is overwritten rather
				// than appended to.
				fileOutputStream = new FileOutputStream(newFile);
				fileOutputStream.write(stream);
				fileOutputStream.flush();
			} catch (FileNotFoundException e) {
				logger.error("Invalid SRF path {} provided in writeContent : {}", path, e.getMessage());
				String errorCode = "1005";
				throw new SrfException(errorCode, e.getMessage());
			} catch (IOException e) {
				logger.error("SRF save failed : {}", e.getMessage());
				String errorCode = "1001";
				throw new SrfException(errorCode, e.getMessage());
			} finally {
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException closeException) {
				}
			}
		}
	}

	/**
	 * Write contents to given path
	 * 
	 * @param stream
	 * @param path
	 * @return true if write successful
	 */
	final Boolean writeBytes(byte[] stream, String path) {
		Boolean result = false;
		// Path escape is checked here, outside the try, so an SrfException propagates to the
		// caller instead of returning false.
		Path filePath = Paths.get(resolveFile(path).getPath());
		try (FileChannel fc = FileChannel.open(filePath, StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC)) {
			// A single write call is used; its return count is not checked, so a short write would
			// still report success.
			fc.write(ByteBuffer.wrap(stream));
			result = true;
		} catch (FileNotFoundException e) {
			logger.error("Invalid SRF path {} provided in writeContentInterruptible : {}", path, e.getMessage());
		} catch (IOException e) {
			logger.error("SRF save failed : {}", e.getMessage());
		}
		return result;
	}

	/**
	 * Read the data from file provided by path
	 * 
	 * @param path
	 * @return the data as byte[]
	 * @throws SrfException
	 */
	public byte[] read(String path) throws SrfException {
		if (async) {
			// Read with timeout
			return readWithTimeout(path, 30000);
		} else {
			// Read without timeout
			return readDirect(path);
		}
	}

	private byte[] readDirect(String path) throws SrfException {
		byte[] result = null;
		try {
			File resourceFile = resolveFile(path);
			FileInputStream url;
			url = new FileInputStream(resourceFile);

			byte[] buffer = new byte[1024];
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			int numRead;
			// lastModified is recorded before the content is read, so a change made during the
			// read is not reflected in it.
			this.lastModified = resourceFile.lastModified();

			while ((numRead = url.read(buffer)) != -1) {
				stream.write(buffer, 0, numRead);
			}
			result = stream.toByteArray();

			stream.close();
			url.close();
		} catch (FileNotFoundException e) {
			// Any read failure sets lastModified to -1, which callers of getLastModified can use
			// to tell a failed read from a real timestamp.
			this.lastModified = -1;
			String errorCode = "1021";
			throw new SrfException(errorCode, "SRF Not Found");
		} catch (IOException e) {
			this.lastModified = -1;
			String errorCode = "1006";
			throw new SrfException(errorCode, e.getMessage());
		} catch (Throwable e) {
			this.lastModified = -1;
			String errorCode = "1006";
			throw new SrfException(errorCode, e.getMessage());
		}
		return result;
	}

	/**
	 * The timeout parameter is ignored; the wait is always 30000 ms.
	 */
	private byte[] readWithTimeout(String path, long timeout) {
		byte[] result = null;
		File resourceFile = resolveFile(path);
		// Existence is checked up front so a missing file gives code 1021, matching readDirect,
		// instead of the generic 1006.
		if (!resourceFile.exists()) {
			this.lastModified = -1;
			String errorCode = "1021";
			throw new SrfException(errorCode, "SRF Not Found");
		}
		this.lastModified = resourceFile.lastModified();
		try {
			// Read with timeout
			final String finalPath = path;
			Callable<byte[]> callable = new Callable<byte[]>() {
				public byte[] call() {
					return readFileBytes(finalPath);
				}
			};
			List<Callable<byte[]>> callableList = Arrays.asList(callable);
			List<Future<byte[]>> futureList = executor.invokeAll(callableList, 30000, TimeUnit.MILLISECONDS);
			if (futureList.size() == 1) {
				Future<byte[]> future = futureList.get(0);
				result = future.get();
			}
		} catch (InterruptedException e) {
			this.lastModified = -1;
			logger.error("Read timeout when reading SRF file : {}", e.getMessage());
		} catch (ExecutionException e) {
			this.lastModified = -1;
			logger.error("Error during read processing when reading SRF file : {}", e.getMessage());
		} catch (Exception e) {
			this.lastModified = -1;
			logger.error("Error when reading SRF file : {}", e.getMessage());
		}
		// readFileBytes returns null on IO failure, so IO errors, timeouts and task errors all
		// reach this null check.
		if (result == null) {
			this.lastModified = -1;
			String errorCode = "1006";
			throw new SrfException(errorCode, "SRF read failed");
		}
		return result;
	}

	private byte[] readFileBytes(String path) {
		byte[] result = null;
		Path filePath;
		try {
			filePath = Paths.get(resolveFile(path).getPath());
			result = Files.readAllBytes(filePath);
		} catch (FileNotFoundException e) {
			logger.error("Invalid SRF path {} provided in writeContentInterruptible : {}", path, e.getMessage());
		} catch (IOException e) {
			logger.error("SRF save failed : {}", e.getMessage());
		}
		return result;
	}

	/**
	 * Delete the file at given path
	 * 
	 * @param path
	 * @return true if deleted, otherwise false
	 */
	public boolean delete(String path) {
		// The sync path treats a missing file as deleted, but deleteWithTimeout goes through
		// deleteFile, which also returns true when Files.delete fails.
		boolean deleted = false;
		if (async) {
			// Delete with timeout
			return deleteWithTimeout(path, 30000);
		}
		File resourceFile = resolveFile(path);
		if (resourceFile.exists()) {
			deleted = resourceFile.delete();
		} else {
			// When file does not exists, consider it is deleted
			deleted = true;
		}
		return deleted;
	}

	/**
	 * Delete according to timeout
	 * 
	 * @param path
	 * @param timeout
	 * @return true if deleted, otherwise false
	 */
	private boolean deleteWithTimeout(String path, long timeout) {
		Boolean result = false;
		try {
			// Delete with timeout
			final String finalPath = path;
			Callable<Boolean> callable = new Callable<Boolean>() {
				public Boolean call() {
					return deleteFile(finalPath);
				}
			};
			List<Callable<Boolean>> callableList = Arrays.asList(callable);
			// The timeout parameter is ignored; the wait is always 30000 ms.
			List<Future<Boolean>> futureList = executor.invokeAll(callableList, 30000, TimeUnit.MILLISECONDS);
			if (futureList.size() == 1) {
				Future<Boolean> future = futureList.get(0);
				result = future.get();
			}
		} catch (InterruptedException e) {
			logger.error("Delete timeout when deleting SRF file : {}", e.getMessage());
		} catch (ExecutionException e) {
			logger.error("Error during delete processing when delting SRF file : {}", e.getMessage());
		} catch (Exception e) {
			logger.error("Error when deleting SRF file : {}", e.getMessage());
		}
		return result;
	}

	/**
	 * Delete file at given path
	 * 
	 * @param path
	 * @return always true, failures are only logged
	 */
	public final boolean deleteFile(String path) {
		Path filePath;
		try {
			filePath = Paths.get(resolveFile(path).getPath());
			Files.delete(filePath);
		} catch (FileNotFoundException e) {
			logger.error("Invalid SRF path {} provided in deleteContentInterruptible : {}", path, e.getMessage());
		} catch (IOException e) {
			logger.error("SRF delete failed : {}", e.getMessage());
		}
		// Returns true even after a logged failure, so the async delete result is false only on
		// timeout or task error.
		return true;
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Resolves path under location and rejects any result that normalizes outside it, e.g. "../x"
	 * with location "/srf" gives "/x", which does not start with "/srf" and throws 1005.
	 */
	private File resolveFile(String path) {
		File file = new File(this.location, path);
		// Appending "." and normalizing gives the same absolute form as the target, so a relative
		// location compares correctly.
		Path base = Paths.get(new File(this.location, ".").getPath()).toAbsolutePath().normalize();
		Path target = Paths.get(file.getPath()).toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			throw new SrfException("1005", "Invalid SRF path");
		}
		return file;
	}

	/**
	 * Creates the directory if needed, then round-trips a uniquely named file through save, read
	 * and delete to prove the location is usable.
	 */
	public void validateLocation() {
		try {
			// Attempt to construct the SRF repository at the given location
			File dir = new File(this.location);
			boolean success = true;
			try {
				if (!dir.exists()) {
					success = dir.mkdirs();
				}
			} catch (SecurityException e) {
				logger.error("Error while validating SRF location : {}", e.getMessage());
				success = false;
			}
			// SRF repository could not be constructed
			if (!success) {
				String errorCode = "1003";
				throw new SrfException(errorCode, "Unable to create SRF Directory");
			}
			// Attempt to write some dummy content to the SRF repository
			String dummyContent = "Test SRF Validity " + (new Date()).getTime();
			String dummyFile = UUID.randomUUID() + ".SRF";
			// Uses the configured async mode, so validation exercises the same code path as normal
			// reads and writes.
			this.save(dummyContent.getBytes(), dummyFile);

			// Attempt to read dummy content back from the SRF repository
			String resultDummyContent = new String(this.read(dummyFile));
			success = resultDummyContent.equals(dummyContent);
			if (!success) {
				String errorCode = "1003";
				throw new SrfException(errorCode, "Reading SRF failed");
			}
			// Remove the dummy file from SRF
			this.delete(dummyFile);
		} catch (SrfException srfException) {
			logger.error("Error while testing SRF location : {}", srfException.getMessage());
			String errorCode = "1003";
			// Any SrfException from the steps above, whatever its code, is rethrown as 1003.
			throw new SrfException(errorCode, "Unable to create SRF Directory");
		}
	}
}
