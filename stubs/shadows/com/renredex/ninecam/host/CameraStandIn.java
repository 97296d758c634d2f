// Camera stand-in for the Robolectric host (a device, not rebuilt), whose camera hands the JPEG
// callback an empty array: here the picture is a real JPEG of the camera's current picture size,
// a plain grey image with the EXIF block (IFD0) a camera writes, handed over after the shutter
// callback.
package com.renredex.ninecam.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject private Camera camera;

    /** The flash mode the last picture was taken with. */
    public static String lastFlashMode;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Parameters parameters = camera.getParameters();
        lastFlashMode = parameters.getFlashMode();
        byte[] picture = jpegOf(parameters.getPictureSize().width, parameters.getPictureSize().height);
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (jpeg != null) jpeg.onPictureTaken(picture, camera);
    }

    /** A plain JPEG of that size with the camera's EXIF block. */
    public static byte[] jpegOf(int width, int height) {
        try {
            File file = File.createTempFile("picture", ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.setAttribute(ExifInterface.TAG_MAKE, "Robolectric");
            exif.saveAttributes();
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            return bytes;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
