/*
 * Loads a stored response file for the page and, when the load fails, retries once from backup
 * locations set in the application properties. When handle receives a failed result and backup
 * paths are configured, it saves the file store's current backups and swaps in stores resolved
 * from those paths. It then reloads the configured backup file with the same key and callback id.
 * Once backupStarted is set, handle restores the saved stores and sends the result. Only clean,
 * reached through JsBridgeDelegate.clean, resets that flag and the saved stores.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

public class SrfLoadHandler extends AbstractCallbackTask {

	private String fileName;
	private String key;
	/**
	 * Stays true after the first fallback until clean runs, so every later handle call restores
	 * the stores and sends directly.
	 */
	private boolean backupStarted = false;
	/**
	 * Hold the file store's primary and alt backups as they were before the swap, so handle can
	 * put them back.
	 */
	private SrfStore primaryBackup;
	private SrfStore altBackup;

	public SrfLoadHandler(Browser browser,ExecutorService executorService) {
		super(browser,executorService);
	}
	
	@Override
	public final void handle(CommandResponse r){
		
		if(backupStarted){
			AppContext.getInstance().getServerBridge().getFileStore().setPrimaryBackup(primaryBackup);
			AppContext.getInstance().getServerBridge().getFileStore().setAltBackup(altBackup);
			this.sendResponse(r);
		}
		else{
			if(!r.isResult()){
				String useBackup1 = (String) AppEnvironment.getInstance().getProperties().get("primarySrfBackupPath");
				String useBackup2 = (String) AppEnvironment.getInstance().getProperties().get("altSrfBackupPath");
				// Either path is enough. For example, if only altSrfBackupPath is set, the alt
				// store is replaced and the primary stays as it was.
				if(useBackup1!=null||useBackup2!=null){
					primaryBackup = AppContext.getInstance().getServerBridge().getFileStore().getPrimaryBackup();
					altBackup = AppContext.getInstance().getServerBridge().getFileStore().getAltBackup();
					try{
						if(useBackup1!=null)AppContext.getInstance().getServerBridge().getFileStore().setPrimaryBackup(this.resolveSource(useBackup1));
						if(useBackup2!=null)AppContext.getInstance().getServerBridge().getFileStore().setAltBackup(this.resolveSource(useBackup2));
					}catch (SrfException e){
						e.printStackTrace();
					}
					AppContext.getInstance().getServerBridge().loadResponseFile((String) AppEnvironment.getInstance().getProperties().get("backupFilename"), key, callbackId);
					backupStarted = true;
				}
				else{
					this.sendResponse(r);
				}
			}
			else{
				this.sendResponse(r);
			}
		}
	}

	@Override
	public final CommandResponse buildResponse(){
			
		return AppContext.getInstance().getServerBridge().loadResponseFile(fileName, key, callbackId);
	}
	
	private SrfStore resolveSource(String sourcePath) throws SrfException{
		 SrfStore store;
		 // Paths starting with sftp: must parse, or SrfException with code 1003 carries the
		 // parser's message. All other paths become a local SrfStore.
		 if(sourcePath.startsWith("sftp:")){
			 SftpStorage sftpStore = new SftpStorage(sourcePath);
			 SftpStorage.LocationParseResult sftpConfigResult =  sftpStore.parseLocation();
			 
			 if(!sftpConfigResult.success){
				 throw new  SrfException("1003", sftpConfigResult.errorMessage);
			 }
			 store = sftpStore;
		 }
		 else{
			 store = new SrfStore(sourcePath,true);
		 }
		 return store;
		 
	}
	
	@Override
	public final void parseArguments(JSArray arguments){

		this.callbackId = (int) arguments.get(0).getNumberValue();
		this.successCallback = arguments.get(1).getStringValue();
		this.errorCallback = arguments.get(2).getStringValue();
		this.fileName = arguments.get(3).getStringValue();
		this.key = arguments.get(4).getStringValue();
	}

	public final void clean() {
		backupStarted = false;
		primaryBackup = null;
		altBackup = null;
	}
}
