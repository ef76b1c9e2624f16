package com.melvivik.testnav.launch;

/**
 * Bean representing the state of this launch
 */
public final class LaunchState {

    private Long elapsed = 0L;
    private Integer retries = 0;
    
    // transferred bytes, a running total
    private Long totalBytes = 0L;
    
    // current progress
    private Integer progress = 0;
    
    // current message
    private String message;
    
    // number of files completed
    private Integer filesDone = 0;
    
    // total number of files
    private Integer filesTotal = 0;
    
    // set once the launch has finished
    private boolean finished = false;

    public LaunchState() {
    }

    /**
     * @return the elapsed
     */
    public final Long getElapsed() {
        return elapsed;
    }

    /**
     * @param elapsed the elapsed to set
     */
    public final void setElapsed(Long elapsed) {
        this.elapsed = elapsed;
    }


    /**
     * @return the bytes
     */
    public final Long getTotalBytes() {
        return totalBytes;
    }

    /**
     * @param transferredBytes the bytes to add to the total
     */
    public final void addBytes(Long transferredBytes) {
        // A null argument throws NullPointerException on unboxing; the total is never reset by
        // this class.
        this.totalBytes += transferredBytes;
    }

    /**
     * @return the progress
     */
    public final Integer getProgress() {
        return progress;
    }

    /**
     * @param progress the progress to set
     */
    public final void setProgress(Integer progress) {
        this.progress = progress;
    }

    /**
     * Sets the message and resets retries and progress.
     * @param message the message to set
     */
    public final void setMessage(String message) {
        // A new message starts a new step, so retries and progress go back to zero while elapsed,
        // bytes and file counts are kept.
        this.retries = 0;
        this.progress = 0;
        this.message = message;
    }

    /**
     * @return the filesDone
     */
    public final Integer getFilesDone() {
        return filesDone;
    }

    /**
     * @param filesDone the filesDone to set
     */
    public final void setFilesDone(Integer filesDone) {
        this.filesDone = filesDone;
    }

    /**
     * @return the filesTotal
     */
    public final Integer getFilesTotal() {
        return filesTotal;
    }

    /**
     * @param filesTotal the filesTotal to set
     */
    public final void setFilesTotal(Integer filesTotal) {
        this.filesTotal = filesTotal;
    }
    
    /**
     * @return the finished
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Marks the launch as finished; the argument is ignored.
     * @param finished ignored
     */
    public final void setFinished(boolean finished) {
        // Once set, finished stays true; there is no way to clear it.
        this.finished = true;
    }
}
