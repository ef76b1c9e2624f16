/*
 * Installs zoom and reset shortcuts on the browser view, and is queued on the JavaFX thread by
 * initBrowser after the view exists. Scrolling with the modifier held steps zoom in or out through
 * BrowserApp, and key presses on the view's first child handle zoom reset, zoom steps and the
 * session's reset shortcut. macOS uses Meta and matches typed characters; other platforms use
 * Control and match key codes.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.InputEventsHandler;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;

final class ZoomController implements Runnable
{
	final BrowserApp app;
	
	ZoomController(BrowserApp app)
	{
		this.app = app;
	}
	
	@Override
	public final void run()
	{
		Node root = (Node) app.view.getChildren().get(0);
		app.view.setScrollEventsHandler(new InputEventsHandler()
		{
			@Override
			public boolean handle(Object obj)
			{
				ScrollEvent e = (ScrollEvent) obj;
				// True on macOS only with Meta held and elsewhere only with Control held; a
				// positive delta zooms in, a negative one zooms out, and zero does nothing.
				if ((BrowserApp.isMac || e.isControlDown()) && (!BrowserApp.isMac || e.isMetaDown()))
				{
					if (e.getDeltaY() > 0)
					{
						app.zoomIn();
					}
					if (e.getDeltaY() < 0)
					{
						app.zoomOut();
					}
				}
				return false;
			}
		});
		root.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			int clickCount = 0;

			@Override
			public void handle(final KeyEvent e)
			{
				if (!BrowserApp.isMac)
				{
					final KeyCode code = e.getCode();
					if (e.isControlDown())
					{
						if (code.equals(KeyCode.NUMPAD0) || code.equals(KeyCode.DIGIT0)) 
						{
							app.resetZoom();
						}
						else if (code.equals(KeyCode.ADD) || code.equals(KeyCode.EQUALS)) 
						{
							app.zoomIn();
						}
						else if (code.equals(KeyCode.MINUS) || code.equals(KeyCode.UNDERSCORE) || code.equals(KeyCode.SUBTRACT)) 
						{
							app.zoomOut();
						}
						else if (e.isShiftDown() && code.equals(KeyCode.Z))
						{
							app.session.onResetShortcut();
						}
					}
				}
				else
				{
					String str = e.getCharacter();
					String str2 = e.getText();
					if (e.isMetaDown())
					{
						if (str.equals("0") || str2.equals("0"))
						{
							app.resetZoom();
						}
						else if (str.equals("=") || str.equals("+") || str2.equals("=") || str2.equals("+"))
						{
							app.zoomIn();
						}
						else if (str.equals("-") || str2.equals("-"))
						{
							// Only every other matching press zooms out: the first, third and
							// fifth call zoomOut, while the second and fourth do not.
							if (clickCount++ % 2 == 0)
							{
								app.zoomOut();
							}
						}
						else if(e.isShiftDown() && (str.equalsIgnoreCase("z") || str2.equalsIgnoreCase("z")) )
						{
							app.session.onResetShortcut();
						}
					}
				}
			}
		});
	}
}
