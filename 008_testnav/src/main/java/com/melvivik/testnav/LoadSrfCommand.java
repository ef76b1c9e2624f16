package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSrfCommand extends AsyncBrowserCommand {
	private static final Logger logger = LoggerFactory.getLogger(LoadSrfCommand.class);
	private String srfPath;
	private String srfName;
	private String authKey;
	private boolean backupApplied = false;
	private BackupSource savedPrimaryBackup;
	private BackupSource savedAltBackup;

	public LoadSrfCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public void onResult(AgentResult br) {
		if (backupApplied) {
			AppContext.getInstance().getSrfManager().getBackupSettings().setPrimaryBackup(savedPrimaryBackup);
			AppContext.getInstance().getSrfManager().getBackupSettings().setAltBackup(savedAltBackup);
			sendResponse(br);
		} else if (!br.isResult()) {
			String pBackupPath = (String)AppConfig.getInstance().getProperties().get("primarySrfBackupPath");
			String aBackupPath = (String)AppConfig.getInstance().getProperties().get("altSrfBackupPath");
			if (pBackupPath != null || aBackupPath != null) {
				savedPrimaryBackup = AppContext.getInstance().getSrfManager().getBackupSettings().getPrimaryBackup();
				savedAltBackup = AppContext.getInstance().getSrfManager().getBackupSettings().getAltBackup();

				try {
					if (pBackupPath != null) {
						AppContext.getInstance().getSrfManager().getBackupSettings().setPrimaryBackup(loadBackup(pBackupPath));
					}

					if (aBackupPath != null) {
						AppContext.getInstance().getSrfManager().getBackupSettings().setAltBackup(loadBackup(aBackupPath));
					}
				} catch (BackupException e) {
					e.printStackTrace();
				}

				AppContext.getInstance().getSrfManager().loadSrf(
					  (String)AppConfig.getInstance().getProperties().get("backupFilename")
					, this.srfName
					, this.authKey
					, this.requestId);
				backupApplied = true;
			} else {
				sendResponse(br);
			}
		} else {
			sendResponse(br);
		}
	}

	@Override
	public AgentResult buildResult() {
		return AppContext.getInstance().getSrfManager().loadSrf(this.srfPath, this.srfName, this.authKey, this.requestId);
	}

	private BackupSource loadBackup(String path) throws BackupException {
		if (isSftp(path)) {
			SftpLocation loc = new SftpLocation(path);
			SftpLocation.ValidationResult info = loc.validate();
			if (!info.valid) {
				throw new BackupException("1003", info.errorMessage);
			} else {
				return loc;
			}
		} else {
			return new BackupSource(path, true);
		}
	}

	private static boolean isSftp(String url) {
		if (url.startsWith("sftp:")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void readParams(JsObject jso) {
		this.srfPath = (String)jso.property("3").get();
		this.srfName = (String)jso.property("4").get();
		if (jso.hasProperty("5")) {
			this.authKey = (String)jso.property("5").get();
		} else {
			this.authKey = null;
		}
	}
	
	public final void reset() {
		this.backupApplied = false;
		this.savedPrimaryBackup = null;
		this.savedAltBackup = null;
		this.authKey = null;
	}
}
