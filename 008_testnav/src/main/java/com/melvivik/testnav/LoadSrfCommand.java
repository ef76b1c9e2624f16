/*
 * Loads a saved response file through the server and, when that load fails and backup locations
 * are configured, retries from the backup filename with backup stores swapped in. buildResult runs
 * the first load, and onResult inspects its outcome. The fields below carry the swapped-out stores
 * between the retry and the later call that restores them. reset, called from
 * JsBridgeDelegate.clearSrfInfo, clears that carried state.
 */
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
	private SrfStore savedPrimaryBackup;
	private SrfStore savedAltBackup;

	public LoadSrfCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public void onResult(AgentResult br) {
		// Once a backup retry has started, this branch puts the original primary and alt stores
		// back and forwards the result; backupApplied stays true until reset, so later results
		// also take this branch.
		if (backupApplied) {
			AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(savedPrimaryBackup);
			AppContext.getInstance().getServer().getResponseFiles().setAltStore(savedAltBackup);
			sendResult(br);
		} else if (!br.isResult()) {
			String pBackupPath = (String)RuntimeEnvironment.getInstance().getSharedMap().get("primarySrfBackupPath");
			String aBackupPath = (String)RuntimeEnvironment.getInstance().getSharedMap().get("altSrfBackupPath");
			if (pBackupPath != null || aBackupPath != null) {
				// The current stores are captured before they are replaced so that the restoring
				// branch can put them back.
				savedPrimaryBackup = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore();
				savedAltBackup = AppContext.getInstance().getServer().getResponseFiles().getAltStore();

				try {
					if (pBackupPath != null) {
						AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(loadBackup(pBackupPath));
					}

					if (aBackupPath != null) {
						AppContext.getInstance().getServer().getResponseFiles().setAltStore(loadBackup(aBackupPath));
					}
				} catch (ErrorCodeException e) {
					e.printStackTrace();
				}

				// The result of this retry is not sent here; setting backupApplied makes a later
				// onResult restore the stores and send.
				AppContext.getInstance().getServer().loadResponseFile(
					  (String)RuntimeEnvironment.getInstance().getSharedMap().get("backupFilename")
					, this.srfName
					, this.authKey
					, this.requestId);
				backupApplied = true;
			} else {
				sendResult(br);
			}
		} else {
			sendResult(br);
		}
	}

	@Override
	public AgentResult buildResult() {
		return AppContext.getInstance().getServer().loadResponseFile(this.srfPath, this.srfName, this.authKey, this.requestId);
	}

	/**
	 * Paths starting with "sftp:" become an SftpStore, which is rejected with code 1003 when its
	 * location does not parse; any other path becomes a SrfStore.
	 */
	static SrfStore loadBackup(String path) throws ErrorCodeException {
		if (isSftp(path)) {
			SftpStore loc = new SftpStore(path);
			SftpStore.LocationResult info = loc.parseLocation();
			if (!info.success) {
				throw new ErrorCodeException("1003", info.errorMessage);
			} else {
				return loc;
			}
		} else {
			return new SrfStore(path, true);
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
