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
	private SrfLocation primaryBackup;
	private SrfLocation altBackup;
	
	public LoadSrfHandler(Browser b, ExecutorService es) {
		super(b, es);
	}

	public final void onResult(AgentResult result) {
		if(backupApplied){
			//Revert back the backup path configs with the ones that were in the app originally.
			AppController.getInstance().getContext().getSrfBackups().setPrimary(primaryBackup);
			AppController.getInstance().getContext().getSrfBackups().setAlt(altBackup);
			
			sendResult(result);
			return;	
		}
		
		if(!result.getResult()){
			
			String primaryBackupPath = (String) AppEnvironment.getInstance().getSystemProperties().get("primarySrfBackupPath");
			String altBackupPath = (String) AppEnvironment.getInstance().getSystemProperties().get("altSrfBackupPath");
			
			if(primaryBackupPath == null && altBackupPath == null){
				sendResult(result);
				return;
			}
			
			//save the backup path existing in the app.
			primaryBackup = AppController.getInstance().getContext().getSrfBackups().getPrimary();
			altBackup = AppController.getInstance().getContext().getSrfBackups().getAlt();
			
			//temp. overwrite the existing backup configs with the new evaluated ones for the load of srf.
			try {
				if(primaryBackupPath != null) {
					AppController.getInstance().getContext().getSrfBackups()
							.setPrimary(openBackupFile(primaryBackupPath));	
				}
				if(altBackupPath != null) {
					AppController.getInstance().getContext().getSrfBackups()
							.setAlt(openBackupFile(altBackupPath));
				}
				
			} catch (MessageException e) {
				e.printStackTrace();
			}

			//try once more to load the srf using the backup path
			AppController.getInstance().getContext().loadSrf(
					(String) AppEnvironment.getInstance().getSystemProperties().get("backupFilename"),
					key, this.requestId);
			backupApplied = true; //we have tried the same thing once, and no point doing more.
			return;		
		}
		
		sendResult(result);
	}

	public final AgentResult buildResult() {
		return AppController.getInstance().getContext().loadSrf(filename, key, this.requestId);
	}

	private SrfLocation openBackupFile(String path) throws MessageException {
		if (path.startsWith("sftp:")) {
			SftpSrfLocation ret = new SftpSrfLocation(path);
			SftpSrfLocation.Result result = ret.parseLocation();
			if (!result.success) {
				throw new MessageException("1003", result.message);
			}
			return ret;
		} else {
			return new SrfLocation(path);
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
