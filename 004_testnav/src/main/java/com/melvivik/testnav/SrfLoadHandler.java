package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

public class SrfLoadHandler extends AbstractCallbackTask {

	private String fileName;
	private String key;
	private boolean backupStarted = false;
	private SrfStore primaryBackup;
	private SrfStore altBackup;

	public SrfLoadHandler(Browser browser,ExecutorService executorService) {
		super(browser,executorService);
	}
	
	@Override
	public final void handle(AgentResult r){
		
		if(backupStarted){
			AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(primaryBackup);
			AppContext.getInstance().getServer().getResponseFiles().setAltStore(altBackup);
			this.sendResponse(r);
		}
		else{
			if(!r.isResult()){
				String useBackup1 = (String) AppEnvironment.getInstance().getProperties().get("primarySrfBackupPath");
				String useBackup2 = (String) AppEnvironment.getInstance().getProperties().get("altSrfBackupPath");
				if(useBackup1!=null||useBackup2!=null){
					primaryBackup = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore();
					altBackup = AppContext.getInstance().getServer().getResponseFiles().getAltStore();
					try{
						if(useBackup1!=null)AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(this.resolveSource(useBackup1));
						if(useBackup2!=null)AppContext.getInstance().getServer().getResponseFiles().setAltStore(this.resolveSource(useBackup2));
					}catch (ErrorCodeException e){
						e.printStackTrace();
					}
					AppContext.getInstance().getServer().loadResponseFile((String) AppEnvironment.getInstance().getProperties().get("backupFilename"), key, null, callbackId);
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
	public final AgentResult buildResponse(){
			
		return AppContext.getInstance().getServer().loadResponseFile(fileName, key, null, callbackId);
	}
	
	private SrfStore resolveSource(String sourcePath) throws ErrorCodeException{
		 SrfStore store;
		 if(sourcePath.startsWith("sftp:")){
			 SftpStorage sftpStore = new SftpStorage(sourcePath);
			 SftpStorage.LocationParseResult sftpConfigResult =  sftpStore.parseLocation();
			 
			 if(!sftpConfigResult.success){
				 throw new  ErrorCodeException("1003", sftpConfigResult.errorMessage);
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
