/*
 * Exposes the Bitmap behind an implementing object through getBitmap.
 */
package com.RalvaVex.elements;

import android.graphics.Bitmap;

public interface IBitmapDrawable
{
    public Bitmap getBitmap();
}
