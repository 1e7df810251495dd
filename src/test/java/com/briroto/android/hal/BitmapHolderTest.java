package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapHolderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap picture(int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void imageIsEncodedAndDecodedBack()
    {
        BitmapHolder source = new BitmapHolder(new BitmapDrawable(picture(640, 480)));
        assertTrue(source.encodeDrawable());

        ImageEncoding encoding = Platform.createImageEncoding();
        encoding.setEncoded(source.getEncoded(), source.getLength(), false);
        assertTrue(encoding.decodeEncoded(true));
        assertEquals(0, encoding.getLength());
        Bitmap decoded = ((BitmapHolder) encoding).getDrawable().getBitmap();
        // Scaled to cover 320x320.
        assertEquals(426, decoded.getWidth());
        assertEquals(320, decoded.getHeight());
        int pixel = decoded.getPixel(200, 160);
        assertTrue((Color.red(pixel) > 200) && (Color.green(pixel) < 60));
    }

    @Test
    public void rotatingAnUnscaledImageKeepsTheDrawablesBitmap() throws Exception
    {
        File file = folder.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(file);
        picture(100, 50).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        BitmapHolder holder = new BitmapHolder(file.getPath(), 90);
        assertTrue(holder.encodeDrawable());
        assertFalse(holder.getDrawable().getBitmap().isRecycled());
    }
}
