/*
 * Runs the startup sequence off the JavaFX thread: loads the self-signed certificate from the
 * bundled keystore, applies Chromium settings and config, then checks macOS accessibility. Only
 * when that check passes does it initialize the Chromium core and queue browser creation, session
 * start and window opening on the JavaFX thread; otherwise startup stops there.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.BrowserCore;

import java.io.InputStream;
import java.security.KeyStore;

import javafx.application.Platform;

final class StartupTask implements Runnable
{
	final BrowserApp app;

	StartupTask(BrowserApp app)
	{
		this.app = app;
	}

	@Override
	public final void run()
	{
		try
		{
			KeyStore facStore = KeyStore.getInstance("JKS");
			InputStream is = app.getClass().getResourceAsStream("/META-INF/keystore.jks");
			facStore.load(is, "KEYSTORE_PASSWORD".toCharArray());
			app.selfSignedCert = facStore.getCertificate("selfsigned");
		}
		catch (Exception y)
		{
			// On failure selfSignedCert stays null and startup goes on.
			BrowserApp.log.error("Error when getting self signed cert", y);
		}
		app.configureChromium();
		app.loadConfig();
		if (BrowserApp.checkMacAccessibility())
		{
			BrowserCore.initialize();
			Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						app.initBrowser();
					}
					catch (CodedException y)
					{
						// startSession and openWindow still run after this error.
						BrowserApp.log.error("JXBrowserException in start of TestNav : {}", y.getMessage());
					}
					app.startSession();
					AppContext.getInstance().mainWindow.openWindow();
				}
			});
		}
	}
}
