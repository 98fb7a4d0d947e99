/*
 * Stand-in for the camera device, which the Android host under Robolectric lacks (its own camera
 * hands takePicture no picture that decodes): the picture callback gets a real JPEG frame, a plain
 * grey test card, on the main looper. The host may have no camera (open fails), a camera that fails
 * to take the preview surface, or a capture that fails. As on a device, a camera that is still held
 * and not released cannot be opened again. Install it with @Config(shadows = ...).
 */
package host.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
    /** Whether the host has a camera that opens. */
    public static boolean available = true;
    /** Whether the camera fails to take the preview surface. */
    public static boolean previewFails = false;
    /** Whether the camera fails to capture. */
    public static boolean captureFails = false;
    private static Camera held;

    @RealObject private Camera camera;

    @Implementation
    protected static Camera open() {
        if (!available || (held != null && !Shadow.<ShadowCamera>extract(held).isReleased())) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        held = ShadowCamera.open();
        return held;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException {
        if (previewFails) {
            throw new IOException("setPreviewTexture failed");
        }
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (captureFails) {
            throw new RuntimeException("takePicture failed");
        }
        byte[] frame = frame();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(frame, camera);
        });
    }

    private static byte[] frame() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Resetter
    public static void reset() {
        available = true;
        previewFails = false;
        captureFails = false;
        held = null;
    }
}
