package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Monitors those processes which are focused during the test and notifies test
 * runner when another focused processs is getting activated.
 *
 */
public class FocusMonitor {
	private static final Logger LOG = LoggerFactory.getLogger( FocusMonitor.class );

	private LinuxProvider callback;

	public FocusMonitor(LinuxProvider p) {
		callback=p;

	}

	/**
	 * Flag to monitor / stop monitoring focus
	 */
	private boolean active = false;

	/**
	 * This is to verify if lostFocus is already received to process!!
	 */
	private boolean lostFocusNotified = false;

	private String currentProcess="";

	/**
	 * Worker
	 */
	private LinuxSystemNotifier worker;

	/**
	 * Starts monitoring.
	 */
	public void startMonitoring() {
		
		// The first non-blank token of the ps data row is taken as the baseline process id.
		String[] rowArr = readFocusedProcesses();
		if(rowArr!=null){
			currentProcess="";
			for(int i=0;i <  rowArr.length;i++) {
				LOG.info("rowArr[i] "+rowArr[i]);
				if(rowArr[i].trim().length()!=0 && currentProcess.trim().length()==0){
					currentProcess=rowArr[i];
					break;
				}
			}
			LOG.info("rowArr current process"+currentProcess);
		}

		this.active = true;

		// A new worker is created on every start. The previous one is not cleaned up here.
		worker = new LinuxSystemNotifier( this );

		// Starting the worker!!!
		worker.start();
	}

	/**
	 * Stops monitoring
	 */
	public void stopMonitoring() {

		this.active = false;

		stopWorker();		
	}
	
	/**
	 * Returns "NULL" when inactive, when reading fails, or when the focused pid still equals the
	 * baseline.
	 */
	public String currentFocusedWindow(){
		String windowInFocus="NULL";
		if ( !this.active ) {
			return windowInFocus;
		}
		String[] rowArr = readFocusedProcesses();
		if(rowArr!=null){
			LOG.info("rowArr latest process"+rowArr[0]);
			// This assumes at least two tokens. A row with a single token throws
			// ArrayIndexOutOfBoundsException.
			windowInFocus=rowArr[1];
			String processNumber="";
			for(int i=0;i <  rowArr.length;i++) {
				LOG.info("rowArr[i] "+rowArr[i]);
				if(rowArr[i].trim().length()!=0){
					if(processNumber.trim().length()==0)
						processNumber=rowArr[i];
					
					boolean windowInFocusFound=false;
					
					try{
						// The first non-numeric token is treated as the window or command name,
						// and pid tokens are skipped.
						Long.parseLong(rowArr[i]);
					}
					catch(NumberFormatException e){
						windowInFocusFound=true;
					}
					
					
					if(windowInFocusFound){
						windowInFocus=rowArr[i];
						break;
					}
				}
			}
			
			LOG.info("windowInFocus "+windowInFocus+" processNumber "+processNumber+" currentProcesNumber "+currentProcess);
			
			// Only a pid that differs from the one recorded at start counts as a focus change.
			if(!processNumber.equals(currentProcess)){
				LOG.info("return true");
				return windowInFocus;
			}		

		}
		else {
			LOG.info("rowArr was null");
		}
		
		windowInFocus="NULL";
		
		return windowInFocus;
	}

	/**
	 * Called when the application loses focus.
	 *
	 */
	public void onLostFocus() throws IOException {
		// The lock guards against concurrent callbacks. The worker is stopped even when a repeat
		// call returns early.
		synchronized(this){

			stopWorker();

			LOG.info( "Check if came in notifierCallback isLostFocusCalled " + this.lostFocusNotified );

			// Notify only once.
			if ( this.lostFocusNotified ) {
				return;
			}

			// Set this flag, so that we will not serve this code block again.
			this.lostFocusNotified = true;

			// The report runs on the JavaFX thread and happens only once per monitor lifetime.
			Platform.runLater( new Runnable() {

				@Override
				public void run() {
					LinuxProvider.showMessage("System process");				

				}
			} );

		}
	}

	
	private void stopWorker(){
		// Stop the worker if it is running
		if ( this.worker != null ) {
			this.worker.closeStream();
		}
		this.worker=null;
	}
	
	private String [] readFocusedProcesses(){
		// Chains xprop to get the active window and its _NET_WM_PID, then runs ps on that pid.
		String focussedProcesses=runCommand("/bin/ps -o pid,comm,args $(/usr/bin/xprop -id $(/usr/bin/xprop -root -f _NET_ACTIVE_WINDOW 0x \" \\$0\\\\n\" _NET_ACTIVE_WINDOW | /usr/bin/awk \"{print \\$2}\") -f _NET_WM_PID 0c \" \\$0\\\\n\" _NET_WM_PID | /usr/bin/awk \"{print \\$2}\")");	
		LOG.info("focussedProcesses"+focussedProcesses);

		// Line 0 is the ps header and line 1 is the data row, which is split on single spaces, so
		// empty tokens appear.
		String rowArr[]=focussedProcesses.split("\n");

		if(focussedProcesses.indexOf("ERROR$$")==0){
			return null;
		}

		if(rowArr.length>1){
			rowArr=rowArr[1].split(" ");
		}
		else
			return null;




		return rowArr;
	}
	
	 private String runCommand(String command) {

	        if(AppContext.getInstance().isDebugMode())
	        	LOG.debug("Command " + command);

	        try {
	            Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command});
	            // stdout is read beside stderr, so that neither pipe fills up and blocks the command.
	            // Any stderr output is treated as failure even if stdout has data.
	            CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> readStream(process.getInputStream()));
	            String cmdError = readStream(process.getErrorStream());
	            if ( cmdError.trim().length() > 0 ) {
	                LOG.info( "ERROR" + cmdError );
	                return "ERROR$$ " + cmdError;
	            }

	            // read the standard output of the process
	            String output = stdout.join();
	            if(AppContext.getInstance().isDebugMode())
	            	LOG.debug("SUCCESS " + output );
	            return output;
	        } catch (IOException ex) {
	        	LOG.error("IOException in executeRunTimeCommand : {}", ex.getMessage());
	        }

	        // On an IOException this marker has no newline, so readFocusedProcesses returns null.
	        return "NO EXECUTION";
	    }

	    private static String readStream( InputStream is ) {
	        String output = null;

	        try {
	            byte[] buffer = new byte[4096];

	            ByteArrayOutputStream boas = new ByteArrayOutputStream();

	            int bytesRead = 0;
	            while ( ( bytesRead = is.read( buffer ) ) >= 0 ) {
	                boas.write( buffer, 0, bytesRead );
	            }

	            // Uses the platform default charset.
	            output = new String( boas.toByteArray() );

	        } catch ( IOException ex ) {
	            LOG.error("IOException in getOutput : {}", ex.getMessage());
	            output = "";
	        }
	        return output;
	    }

}
