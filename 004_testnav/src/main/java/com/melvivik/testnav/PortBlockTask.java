/*
 * Starts a separate PortChecker thread for each port string given, then returns without waiting.
 */
package com.melvivik.testnav;

final class PortBlockTask implements Runnable
{
	private String[] ports;
	PortBlockTask(BrowserApp app, String[] ports)
	{
		this.ports = ports;
	}
	
	@Override
	public final void run()
	{
		for(String item : ports)
		{
			Thread checker = new Thread(new PortChecker(this, item));
			checker.start();
		}
	}
}
