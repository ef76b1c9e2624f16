package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSrfHandler extends ScriptTask {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(LoadSrfHandler.class);
	private String filename;
	private String key;
	private boolean backupApplied = false;
	/**
	 * Holds the store configuration from before the backup retry, so it can be put back once the
	 * retry's result arrives.
	 */
	private SrfStore primaryBackup;
	private SrfStore altBackup;
	
	public LoadSrfHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final void onResult(AgentResult result) {
		// backupApplied is only set, never cleared, in this class. The handler is a single shared
		// instance, so after the first retry every later result takes this restore path.
		if(backupApplied){
			//Revert back the backup path configs with the ones that were in the app originally.
			AppController.getInstance().getContext().getResponseFiles().setPrimaryStore(primaryBackup);
			AppController.getInstance().getContext().getResponseFiles().setAltStore(altBackup);
			
			sendResult(result);
			return;	
		}
		
		// A failed load falls back to the backup locations set through jx_setSRFBackupPath. If
		// neither location is set, the failure goes back unchanged.
		if(!result.isResult()){
			
			String primaryBackupPath = (String) AppEnvironment.getInstance().getProperties().get("primarySrfBackupPath");
			String altBackupPath = (String) AppEnvironment.getInstance().getProperties().get("altSrfBackupPath");
			
			if(primaryBackupPath == null && altBackupPath == null){
				sendResult(result);
				return;
			}
			
			//save the backup path existing in the app.
			primaryBackup = AppController.getInstance().getContext().getResponseFiles().getPrimaryStore();
			altBackup = AppController.getInstance().getContext().getResponseFiles().getAltStore();
			
			//temp. overwrite the existing backup configs with the new evaluated ones for the load of srf.
			try {
				if(primaryBackupPath != null) {
					AppController.getInstance().getContext().getResponseFiles()
							.setPrimaryStore(openBackupFile(primaryBackupPath));	
				}
				if(altBackupPath != null) {
					AppController.getInstance().getContext().getResponseFiles()
							.setAltStore(openBackupFile(altBackupPath));
				}
				
			} catch (ErrorCodeException e) {
				// A backup location that fails to open only prints a trace. The retry still runs
				// with whatever stores were set before the error.
				e.printStackTrace();
			}

			//try once more to load the srf using the backup path
			AppController.getInstance().getContext().loadResponseFile(
					(String) AppEnvironment.getInstance().getProperties().get("backupFilename"),
					key, null, this.requestId);
			// Nothing is sent on this path. A reply comes only from the restore branch above or
			// the final sendResult.
			backupApplied = true; //we have tried the same thing once, and no point doing more.
			return;		
		}
		
		sendResult(result);
	}

	public final AgentResult buildResult() {
		return AppController.getInstance().getContext().loadResponseFile(filename, key, null, this.requestId);
	}

	/**
	 * A path starting with "sftp:" must parse as a location or an ErrorCodeException is thrown
	 * with the parse message. Any other path opens as a local SrfStore.
	 */
	private SrfStore openBackupFile(String path) throws ErrorCodeException {
		if (path.startsWith("sftp:")) {
			SftpStore ret = new SftpStore(path);
			SftpStore.LocationResult result = ret.parseLocation();
			if (!result.success) {
				throw new ErrorCodeException("1003", result.errorMessage);
			}
			return ret;
		} else {
			return new SrfStore(path, true);
		}
	}	
	
	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		filename = args.get(3).getStringValue();
		key = args.get(4).getStringValue();
	}

}
