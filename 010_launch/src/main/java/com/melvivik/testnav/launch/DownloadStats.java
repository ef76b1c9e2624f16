/*
 * Mutable holder for a single download's figures: start time, a running byte total, an error code,
 * a count, a progress value and a completion flag, all read and written through plain accessors.
 */
package com.melvivik.testnav.launch;

public final class DownloadStats
	{
	private Long startTime = 0L;
	private Long bytesDownloaded = 0L;
	private Integer errorCode = 0;
	private Integer count = 0;
	private Integer progress = 0;
	private boolean done = false;

	public final Long getStartTime()
		{
		return this.startTime;
		}

	public final void setStartTime(Long startTime)
		{
		this.startTime = startTime;
		}
	
	public final Long getBytesDownloaded()
		{
		return this.bytesDownloaded;
		}
	
	/**
	 * Adds to the running total rather than replacing it, e.g. 0 + 512 + 256 gives 768; a null
	 * argument throws NullPointerException when it is unboxed.
	 */
	public final void addBytesDownloaded(Long bytes)
		{
		this.bytesDownloaded += bytes;
		}
	
	public final Integer getErrorCode()
		{
		return this.errorCode;
		}
	
	public final void setErrorCode(Integer errorCode)
		{
		this.errorCode = errorCode;
		}
	
	public final void resetErrorCode(String s)
		{
		this.errorCode = 0;
		}
	
	public final Integer getCount()
		{
		return this.count;
		}
	
	public final void setCount(Integer count)
		{
		this.count = count;
		}
	
	public final Integer getProgress()
		{
		return this.progress;
		}
	
	public final void setProgress(Integer progress)
		{
		this.progress = progress;
		}
	
	public final boolean isDone()
		{
		return this.done;
		}
	
	public final void markDone(boolean done)
		{
		this.done = true;
		}
	}
