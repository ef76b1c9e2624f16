package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads an SRF; on failure it retries once from configured backup locations, then restores the
 * original stores and sends the retry's response.
 */
public class LoadSrf extends AsyncBrowserCommand {
    private static final Logger logger = LoggerFactory.getLogger(LoadSrf.class);

    private String srfPath;
    private String srfName;
    private String srfKey;
    /**
     * Handlers are single shared instances, so this flag and the saved stores persist across calls
     * until reset runs.
     */
    private boolean backupApplied;

    private SrfStore primaryBackup;
    private SrfStore secondaryBackup;

    public LoadSrf(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
        this.backupApplied = false;
    }

    //Called in completion of execute(). Checks if the app is configured to use an SRF backup and if loading the SRF failed.
    @Override
    public final void onResult(AgentResult response) {
        //If we already had a backup, rewrite backup info to main, then continue.
        if (this.backupApplied) {
            AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(this.primaryBackup);
            AppContext.getInstance().getServer().getResponseFiles().setAltStore(this.secondaryBackup);
            sendResult(response);
            return;
        }

        if (!response.isResult()) {
            //Get backup SRF locations.
            String primaryBackupPath = (String) RuntimeEnvironment.getInstance().getSharedMap().get("primarySrfBackupPath");
                    String altBackupPath = (String) RuntimeEnvironment.getInstance().getSharedMap().get("altSrfBackupPath");

            //If both backups aren't configured, return the original response.
            if (primaryBackupPath == null && altBackupPath == null) {
                sendResult(response);
                return;
            }

            //Backup the current main/primary backup SRF information.
            this.primaryBackup = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore();
            this.secondaryBackup = AppContext.getInstance().getServer().getResponseFiles().getAltStore();

            // An ErrorCodeException from the primary location skips the alternate one; whatever
            // was already set stays set and the retry still goes ahead.
            try {
                //Load and set the SRF connection information for the primary/main backup SRF, if it is set.
                if (primaryBackupPath != null) {
                    AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(openSrfLocation(primaryBackupPath));
                }
                //Load and set the SRF connection information for the alternate/secondary backup SRF, if it is set.
                if (altBackupPath != null) {
                    AppContext.getInstance().getServer().getResponseFiles().setAltStore(openSrfLocation(altBackupPath));
                }
            }
            catch (ErrorCodeException e) {
                e.printStackTrace();
            }

            //Load again using the backup filename. The next handleResult() call restores the saved SRF information and sends the response to the JS.
            AppContext.getInstance().getServer().loadResponseFile((String) RuntimeEnvironment.getInstance().getSharedMap().get("backupFilename"), this.srfName, this.srfKey, this.requestId);
            this.backupApplied = true;
        } else {
            sendResult(response);
        }
    }

    @Override
    public final AgentResult buildResult() {
        return AppContext.getInstance().getServer().loadResponseFile(this.srfPath, this.srfName, this.srfKey, this.requestId);
    }

    //Checks whether an SRF path is an sftp location
    private static boolean isSftpPath(String path)
    {
        //implement more robust sftp detection if needed
        if (path.startsWith("sftp:"))
        {
            return true;
        }

        return false;
    }

    //Opens an SRF child type for standard and sftp type
    private SrfStore openSrfLocation(String srfLocation) throws ErrorCodeException {
        // sftp locations are checked by parseLocation and fail with code "1003"; standard paths
        // are opened as in IsSrfLocationValid.
        if (isSftpPath(srfLocation)) {
            SftpStore sftpFile = new SftpStore(srfLocation);

            SftpStore.LocationResult fileStatus = sftpFile.parseLocation();
            if (!fileStatus.success) {
                throw new ErrorCodeException("1003", fileStatus.errorMessage);
            }

            return sftpFile;
        }
        else {
            return new SrfStore(srfLocation, true);
        }
    }

    @Override
    public final void readParams(JsObject paramObj) {
        this.srfPath = (String) paramObj.property("3").get();
        this.srfName = (String) paramObj.property("4").get();  // name of whatever's stored in SRF
        //Optional key value type
        if (paramObj.hasProperty("5")){
            this.srfKey = (String) paramObj.property("5").get();
            }
        else{
            this.srfKey = null;
        }
    }

    /**
     * Run through JsBridgeDelegate.clearSrfInfo; srfPath and srfName are left alone because every
     * readParams overwrites them.
     */
    public final void reset() {
        this.backupApplied = false;
        this.primaryBackup = null;
        this.secondaryBackup = null;
        this.srfKey = null;
    }

}
