package com.melvivik.testnav;

import com.melvivik.testnav.model.ScreenshotInfo;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes screenshots of the primary screen.
 */
public final class ScreenshotService
{
    private static final Logger logger = LoggerFactory.getLogger(ScreenshotService.class);

    /**
     * @return the screenshot, or null if the screen could not be captured
     */
    public static ScreenshotInfo takeScreenshot()
    {
        try
        {
            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            BufferedImage capture = new Robot().createScreenCapture(bounds);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(capture, "png", png);
            return new ScreenshotInfo(capture.getWidth(), capture.getHeight(), Base64.getEncoder().encodeToString(png.toByteArray()));
        }
        catch (Exception e)
        {
            logger.error("Unable to take a screenshot : {}", e.getMessage());
            return null;
        }
    }
}
