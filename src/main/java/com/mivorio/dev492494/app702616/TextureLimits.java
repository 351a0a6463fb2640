package com.mivorio.dev492494.app702616;

/**
 * The largest bitmap a hardware canvas can draw, once a MaxTextureSizeLinearLayout has read it;
 * 0 until then.
 */
public class TextureLimits {
    /**
     * Readers treat 0 as not yet known, not as a limit.
     */
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
