package com.melvivik.testnav.launch;

import java.awt.Toolkit;

/**
 * Starts the launcher with AWT's toolkit already running. The program uses AWT beside JavaFX (screens,
 * desktop, clipboard). Started later on Linux, AWT sets the X error handler while GTK holds an error
 * trap; X errors of AWT's connection then reach GTK's handler and memory is corrupted in about a third
 * of the starts. The launcher is a JavaFX application, so when it is the main class JavaFX starts before
 * any of its code runs.
 */
public final class LauncherMain {
	public static void main(String[] args) {
		Toolkit.getDefaultToolkit();
		Launcher.main(args);
	}
}
