package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FocusMonitor {

	private final static Logger log = LoggerFactory.getLogger(FocusMonitor.class);

	private FocusListener focusListener;

	public FocusMonitor(FocusListener focusListener) {
		this.focusListener = focusListener;
	}

	private boolean active = false;

	private boolean lostFocusCalled = false;
	
	private String currentProcessNumber = "";

	private FocusWatcher focusWatcher;

	public final void start() {
		String[] rowArr = getFocusedProcesses();

		if (rowArr != null) {
			currentProcessNumber = "";
			for (int i = 0; i < rowArr.length; i++) {
				log.info("rowArr[i] " + rowArr[i]);
				if (rowArr[i].trim().length() != 0
						&& currentProcessNumber.trim().length() == 0) {
					currentProcessNumber = rowArr[i];
					break;
				}
			}
			log.info("rowArr current process" + currentProcessNumber);
		}
		active = true;
		focusWatcher = new FocusWatcher(this);
		focusWatcher.start();
	}

	public final void stop() {
		active = false;
		stopWatcher();
	}

	public final String getWindowInFocus() {
		if (!active)
			return "NULL";

		String[] rowArr = getFocusedProcesses();
		if (rowArr == null) {
			log.info("rowArr was null");
			return "NULL";
		}

		log.info("rowArr latest process" + rowArr[0]);
		String windowInFocus;
		windowInFocus = rowArr[1];

		String processNumber = "";
		for (int i = 0; i < rowArr.length; i++) {
			log.info("rowArr[i] " + rowArr[i]);
			if (rowArr[i].trim().length() != 0) {
				if (processNumber.trim().length() == 0) {
					processNumber = rowArr[i];
				}
				boolean isNumeric = true;

				try {
					Long.parseLong(rowArr[i]);
				} catch (NumberFormatException e) {
					isNumeric = false;
				}
				// the first non-numeric column is the process name
				if (!isNumeric) {
					windowInFocus = rowArr[i];
					break;
				}
			}
		}

		log.info("windowInFocus " + windowInFocus + " processNumber "
				+ processNumber + " currentProcesNumber " + currentProcessNumber);
		if (!processNumber.equals(currentProcessNumber)) {
			log.info("return true");
			return windowInFocus;
		} else {
			return "NULL";
		}
	}

	public final synchronized void onNotifierCallback() {
		stopWatcher();
		log.info("Check if came in notifierCallback isLostFocusCalled " + lostFocusCalled);
		if (lostFocusCalled)
			return;

		lostFocusCalled = true;

		// fire off the event
		Platform.runLater(new Runnable() {
			@Override
			public final void run() {
				FocusListener.focusLost("System process");
			}
		});
	}

	// stop watching for focus changes
	private void stopWatcher() {
		if (focusWatcher != null)
			focusWatcher.cleanup();
		focusWatcher = null;
	}

	private String[] getFocusedProcesses() {
		String command = "/bin/ps -o pid,comm,args $(/usr/bin/xprop -id $(/usr/bin/xprop -root -f _NET_ACTIVE_WINDOW 0x \" \\$0\\\\n\" _NET_ACTIVE_WINDOW | /usr/bin/awk \"{print \\$2}\") -f _NET_WM_PID 0c \" \\$0\\\\n\" _NET_WM_PID | /usr/bin/awk \"{print \\$2}\")";
		String focussedProcesses = runCommand(command);
		log.info("focussedProcesses" + focussedProcesses);

		String[] rowArr = focussedProcesses.split("\n");
		if (focussedProcesses.indexOf("ERROR$$") == 0) {
			return null;
		} else if (rowArr.length > 1) {
			String[] string = rowArr[1].split(" ");
			return string;

		} else {
			return null;
		}
	}

	private String runCommand(String cmd) {
		if (AppContext.getInstance().isDebugMode()) {
			log.debug("Command " + cmd);
		}

		try {
			Process p = Runtime.getRuntime()
					.exec(new String[] { "/bin/sh", "-c", cmd });

			// Get the error stream to see if there was any
			// error output from running the command
			String errMessage = readStream(p.getErrorStream());
			if (errMessage.trim().length() > 0) {
				log.info("ERROR" + errMessage);
				return "ERROR$$ " + errMessage;
			}
			String cmdOp = readStream(p.getInputStream());
			if (AppContext.getInstance().isDebugMode()) {
				log.debug("SUCCESS " + cmdOp);
			}
			return cmdOp;
		} catch (IOException e) {
			log.error(
					"IOException in executeRunTimeCommand : {}",
					e.getMessage());
			return "NO EXECUTION";
		}
	}

	/**
	 * Static utility method to pull the output from the terminal as a result of
	 * executing the provided command
	 * 
	 * @param in
	 *            InputStream to read from
	 * @return String output
	 */
	private static String readStream(InputStream in) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buf = new byte[4096];
			int i;
			while ((i = in.read(buf)) >= 0) {
				baos.write(buf, 0, i);
			}

			return new String(baos.toByteArray());
		} catch (IOException e) {
			log.error("IOException in getOutput : {}", e.getMessage());
			return "";
		}
	}
}
