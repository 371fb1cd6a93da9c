package com.selroren.dsfchgktjigbf;

/**
 * The largest bitmap a hardware canvas draws, as MaxTextureSizeLinearLayout records it. Until then,
 * 2048 pixels: the texture size every OpenGL ES 2.0 device supports.
 */
public final class BitmapLimits {
    /**
     * These are mutable statics, so a later write replaces the default for every reader.
     */
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private BitmapLimits() {
    }
}
