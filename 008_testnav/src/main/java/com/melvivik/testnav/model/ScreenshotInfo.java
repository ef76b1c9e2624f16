package com.melvivik.testnav.model;

/**
 * A screenshot of the primary screen: its size in pixels and the picture as a base64 PNG.
 */
public class ScreenshotInfo
{
    private final int width;
    private final int height;
    private final String image;

    public ScreenshotInfo(int width, int height, String image)
    {
        this.width = width;
        this.height = height;
        this.image = image;
    }
}
