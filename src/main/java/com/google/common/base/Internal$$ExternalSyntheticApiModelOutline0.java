/*
 * Static one-line wrappers that open zip archives, create a class loader, or assign color fields
 * of a BitmapFactory.Options, so callers reach these platform APIs through plain overloaded calls.
 */
package com.google.common.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import dalvik.system.DelegateLastClassLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void m() {
    }

    /**
     * The charset decodes entry names and comments; an IOException is thrown if the archive cannot
     * be opened.
     */
    public static ZipFile m(File file, Charset charset) throws IOException {
        return new ZipFile(file, charset);
    }

    public static ZipFile m(String name, Charset charset) throws IOException {
        return new ZipFile(name, charset);
    }

    /**
     * The loader searches searchPath before delegating to parent.
     */
    public static DelegateLastClassLoader m(String searchPath, ClassLoader parent) {
        return new DelegateLastClassLoader(searchPath, parent);
    }

    public static void m(BitmapFactory.Options options, Bitmap.Config outConfig) {
        options.outConfig = outConfig;
    }

    /**
     * Sets the requested color space for decoding.
     */
    public static void m(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    public static void m$1() {
    }

    /**
     * Writes the color space field that decoding normally reports back.
     */
    public static void m$1(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }
}
