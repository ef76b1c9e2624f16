/*
 * Records one file named in an update: its name, the reported MD5 and size, and its update group,
 * which are fixed at construction. It also holds state that callers fill in later, namely the
 * computed MD5 and the downloaded and verified flags. Instances sort by file name in descending
 * order.
 */
package com.melvivik.testnav.launch;

public final class UpdateFile implements Comparable
{
    private boolean downloaded = false;
    private boolean verified = false;
    private String fileName;
    private String reportedMd5;
    /**
     * Null until setActualMd5 is called.
     */
    private String actualMd5;
    private Integer reportedFileSize;
    private String updateGroup;
    
    public UpdateFile(final String fileName, final String reportedMd5, final Integer reportedFileSize, final String updateGroup) {
        this.fileName = fileName;
        this.reportedMd5 = reportedMd5;
        this.updateGroup = updateGroup;
        this.reportedFileSize = reportedFileSize;
    }
    
    public final String getFileName() {
        return this.fileName;
    }
    
    public final String getReportedMd5() {
        return this.reportedMd5;
    }
    
    public final String getActualMd5() {
        return this.actualMd5;
    }
    
    public final void setActualMd5(final String actualMd5) {
        this.actualMd5 = actualMd5;
    }
    
    public final Integer getReportedFileSize() {
        return this.reportedFileSize;
    }
    
    public final String getUpdateGroup() {
        return this.updateGroup;
    }
    
    public final boolean isDownloaded() {
        return this.downloaded;
    }
    
    public final void setDownloaded(final boolean downloaded) {
        this.downloaded = true;
    }
    
    public final boolean isVerified() {
        return this.verified;
    }
    
    public final void setVerified(final boolean verified) {
        this.verified = verified;
    }
    
    @Override
    public final String toString() {
        return new StringBuilder("UpdateFile [fileName=").append(this.fileName).append(", reportedMd5=").append(this.reportedMd5).append(", actualMd5=").append(this.actualMd5).append(", reportedFileSize=").append(this.reportedFileSize).append(", actualFileSize=").append((Object) null).append(", updateGroup=").append(this.updateGroup).append(", downloaded=").append(this.downloaded).append(", verified=").append(this.verified).append("]").toString();
    }
    
    /**
     * Throws ClassCastException for a non-UpdateFile argument. The order is reversed because the
     * other name is compared to this one: with this "a.txt" and other "b.txt",
     * "b.txt".compareTo("a.txt") is positive, so "a.txt" sorts after "b.txt".
     */
    @Override
    public final int compareTo(final Object o) {
        final UpdateFile updateFile = (UpdateFile)o;
        return updateFile.fileName.compareTo(this.fileName);
    }
}
