package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSrf extends ResultBridgeFunction {
    private static final Logger logger = LoggerFactory.getLogger(LoadSrf.class);

    private String srfPath;
    private String srfName;
    private String srfKey;
    private boolean backupApplied;

    private SrfFile primaryBackup;
    private SrfFile secondaryBackup;

    public LoadSrf(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
        this.backupApplied = false;
    }

    //Called in completion of execute(). Checks if the app is configured to use an SRF backup and if loading the SRF failed.
    @Override
    public final void handleResult(BridgeResponse response) {
        //If we already had a backup, rewrite backup info to main, then continue.
        if (this.backupApplied) {
            AppContext.getInstance().getRequestManager().getSrfSettings().setPrimarySrf(this.primaryBackup);
            AppContext.getInstance().getRequestManager().getSrfSettings().setAltSrf(this.secondaryBackup);
            sendResponse(response);
            return;
        }

        if (!response.isSuccess()) {
            //Get backup SRF locations.
            String primaryBackupPath = (String) AppEnvironment.getInstance().getSettings().get("primarySrfBackupPath");
                    String altBackupPath = (String) AppEnvironment.getInstance().getSettings().get("altSrfBackupPath");

            //If both backups aren't configured, return the original response.
            if (primaryBackupPath == null && altBackupPath == null) {
                sendResponse(response);
                return;
            }

            //Backup the current main/primary backup SRF information.
            this.primaryBackup = AppContext.getInstance().getRequestManager().getSrfSettings().getPrimarySrf();
            this.secondaryBackup = AppContext.getInstance().getRequestManager().getSrfSettings().getAltSrf();

            try {
                //Load and set the SRF connection information for the primary/main backup SRF, if it is set.
                if (primaryBackupPath != null) {
                    AppContext.getInstance().getRequestManager().getSrfSettings().setPrimarySrf(openSrfLocation(primaryBackupPath));
                }
                //Load and set the SRF connection information for the alternate/secondary backup SRF, if it is set.
                if (altBackupPath != null) {
                    AppContext.getInstance().getRequestManager().getSrfSettings().setAltSrf(openSrfLocation(altBackupPath));
                }
            }
            catch (SrfException e) {
                e.printStackTrace();
            }

            //Load again using the backup filename. The next handleResult() call restores the saved SRF information and sends the response to the JS.
            AppContext.getInstance().getRequestManager().loadSrf((String) AppEnvironment.getInstance().getSettings().get("backupFilename"), this.srfName, this.srfKey, this.requestId);
            this.backupApplied = true;
        } else {
            sendResponse(response);
        }
    }

    @Override
    public final BridgeResponse execute() {
        return AppContext.getInstance().getRequestManager().loadSrf(this.srfPath, this.srfName, this.srfKey, this.requestId);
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
    private SrfFile openSrfLocation(String srfLocation) throws SrfException {
        if (isSftpPath(srfLocation)) {
            SftpSrfFile sftpFile = new SftpSrfFile(srfLocation);

            SftpSrfFile.SftpStatus fileStatus = sftpFile.checkConnection();
            if (!fileStatus.success) {
                throw new SrfException("1003", fileStatus.message);
            }

            return sftpFile;
        }
        else {
            return new SrfFile(srfLocation, true);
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

    public final void reset() {
        this.backupApplied = false;
        this.primaryBackup = null;
        this.secondaryBackup = null;
        this.srfKey = null;
    }

}
