/*
 * Runs frames through the camera view and the engine with native graphics. Each test sets a
 * preview size, picks a camera through the page, shows it, starts scanning and pushes a synthetic
 * NV21 frame. It then reads the engine's result XML, the dimension and camera-info scripts, the
 * drawn form box, or the JPEG and GCI images the page asks for. The frame's single dark corner
 * block shows where each rotation and scaling moved the image.
 */
package com.obdera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanTest.LuminanceJpeg.class)
public class ScanTest extends AppTest {

    /** The host has no YUV to JPEG codec: this one makes a grayscale JPEG of the frame's luminance. */
    @Implements(YuvImage.class)
    public static class LuminanceJpeg {
        @RealObject private YuvImage yuvImage;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            // Only the first width times height bytes, the Y plane, are read, and the rectangle is
            // ignored, so the whole frame becomes gray.
            int[] pixels = new int[yuvImage.getWidth() * yuvImage.getHeight()];
            for (int i = 0; i < pixels.length; ++i) {
                int luminance = yuvImage.getYuvData()[i] & 0xFF;
                pixels[i] = Color.rgb(luminance, luminance, luminance);
            }
            return Bitmap.createBitmap(pixels, yuvImage.getWidth(), yuvImage.getHeight(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** An NV21 frame, white but for a dark block of 128 x 72 pixels at its top left. */
    private static byte[] frame(int width, int height) {
        // NV21 holds a full Y plane and a half-size chroma plane: 1280 x 720 gives 921600 Y bytes
        // and 1382400 bytes in all.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // 128 is neutral chroma, so the image carries no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < 72; ++y) {
            Arrays.fill(frame, y * width, y * width + 128, (byte) 0);
        }
        return frame;
    }

    private void startScanning(int cameraId, int width, int height) {
        Camera camera = Camera.open(cameraId);
        // The size is set before the view opens the camera, since the view reads the preview size
        // only when it opens one.
        camera.getParameters().setPreviewSize(width, height);
        camera.release();
        pageFinished();
        // The camera is chosen by the name getCameraList gives it, the form the page uses.
        command("setCamera", GCCameraView.getCameraList()[cameraId]);
        command("show");
        command("startScanning");
    }

    private void sendFrame(int width, int height) {
        shadowOf(camera()).invokePreviewCallback(frame(width, height));
        // Idling lets posted work, such as sending results to the page, run before the test reads
        // the scripts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String results() {
        String script = lastScript();
        // Null when the last script is not a results call, as when no frame was scanned.
        if (!script.contains("recordGCIPResults")) return null;
        return new String(Base64.getDecoder().decode(script.replaceAll(".*atob\\('([^']*)'.*", "$1")));
    }

    @Test
    public void showAndHideRunTheCameraAndTellThePage() {
        command("show");
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        assertNotNull(camera());
        assertEquals("setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)", lastScript());

        Camera shown = camera();
        command("hide");
        assertEquals(View.INVISIBLE, cameraView.getVisibility());
        assertTrue(shadowOf(shown).isReleased());
        assertEquals("setTimeout(window.gcmobilesdk.notifyCameraVisible(false), 0)", lastScript());
    }

    @Test
    public void setCameraTakesTheNamedCameraOrTheFirst() {
        pageFinished();
        command("show");
        command("setCamera", "Front Camera 1");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(cameraView.getIsBackCamera());

        // A name that matches no listed camera falls back to camera 0.
        command("setCamera", "No such camera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(cameraView.getIsBackCamera());
    }

    @Test
    public void rotationFollowsTheCameraAndItsFacing() {
        // Back at 90 gives 90; front at 270 gives (360 - 270) % 360 = 90; the front camera
        // re-registered at 90 gives 360 - 90 = 270.
        assertEquals(90, cameraView.getCameraRotation());
        cameraView.setCameraId(1);
        assertEquals(90, cameraView.getCameraRotation());
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        assertEquals(270, cameraView.getCameraRotation());
    }

    @Test
    public void aFrameIsScannedAndTheResultReachesThePage() {
        engine().unlockForTests();
        startScanning(0, 1280, 720);
        sendFrame(1280, 720);

        // The 1280 x 720 frame is turned 90 degrees to 720 x 1280 and scaled by three quarters to
        // 540 x 960. The 128 x 72 dark block at the top left moves to the top right as 54 x 96,
        // hence left 540 - 54 = 486, right 539 and bottom 95.
        assertEquals("<gcip width=\"540\" height=\"960\" highres=\"false\" v2=\"false\">"
                + "<box left=\"486\" top=\"0\" right=\"539\" bottom=\"95\"/></gcip>", results());
        assertTrue(scripts().contains("setTimeout(window.gcmobilesdk.updateDimensions(540,960), 0)"));
        // The camera info reports the turned full size, 720 x 1280.
        assertTrue(scripts().contains("setTimeout(window.gcmobilesdk.currentCameraInfo(720,1280), 0)"));

        Bitmap drawn = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        cameraView.draw(new Canvas(drawn));
        // The form box is drawn on the view, and a green pixel on the top edge shows it.
        assertEquals(Color.GREEN, drawn.getPixel(500, 0));
    }

    @Test
    public void framesReachTheEngineOnlyWhileScanning() {
        engine().unlockForTests();
        startScanning(0, 1280, 720);
        command("stopScanning");
        sendFrame(1280, 720);
        // With scanning stopped, the frame is dropped, so no results script appears.
        assertNull(results());

        command("startScanning");
        sendFrame(1280, 720);
        assertNotNull(results());
    }

    @Test
    public void theLockedEngineScansNothingWhateverThePageAnswers() {
        startScanning(0, 1280, 720);
        // Any challenge answer leaves the locked engine not ready, so no frame reaches it.
        command("setChallengeResponse", "any answer");
        sendFrame(1280, 720);

        assertFalse(engine().isReadyToScan());
        assertNull(results());
    }

    @Test
    public void aScaledFrameTurnsHalfWayRound() {
        // Orientation 180 keeps the frame wide, 960 x 540, and moves the block to the bottom
        // right: left 960 - 96 = 864 and top 540 - 54 = 486.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 180);
        engine().unlockForTests();
        startScanning(0, 1280, 720);
        sendFrame(1280, 720);

        assertEquals("<gcip width=\"960\" height=\"540\" highres=\"false\" v2=\"false\">"
                + "<box left=\"864\" top=\"486\" right=\"959\" bottom=\"539\"/></gcip>", results());
    }

    @Test
    public void highresGivesFullSizeFramesForItsTimeAndGcipV2ReachesTheEngine() {
        engine().unlockForTests();
        startScanning(0, 1280, 720);
        command("set_gcipv2", "true");
        command("highres", "1000");
        sendFrame(1280, 720);
        // For the given 1000 ms, frames go at the full turned size, 720 x 1280, without scaling.
        assertTrue(results().startsWith("<gcip width=\"720\" height=\"1280\" highres=\"true\" v2=\"true\">"));

        // Once that time has passed, frames are scaled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        sendFrame(1280, 720);
        assertTrue(results().startsWith("<gcip width=\"540\" height=\"960\" highres=\"false\""));
    }

    @Test
    public void theFrontCamerasJpegTurnsAsItsGciDoes() {
        engine().unlockForTests();
        startScanning(1, 640, 480);
        sendFrame(640, 480);

        command("getJpegImage");
        byte[] jpeg = Base64.getDecoder().decode(lastScript().replaceAll(".*setJpegData\\('([^']*)'.*", "$1"));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The front rotation is 90 by getCameraRotation, so the JPEG is 480 wide. The mirrored
        // turn puts the dark block at the bottom left, unlike the back camera's top right. The red
        // thresholds leave room for JPEG loss.
        assertEquals(480, image.getWidth());
        assertTrue(Color.red(image.getPixel(10, 630)) < 64);
        assertTrue(Color.red(image.getPixel(470, 10)) > 192);
    }

    @Test
    public void thePageGetsTheLastFrameAsJpegAndGci() {
        engine().unlockForTests();
        startScanning(0, 1280, 720);
        sendFrame(1280, 720);

        command("getJpegImage");
        String jpeg = lastScript().replaceAll(".*setJpegData\\('([^']*)'.*", "$1");
        byte[] jpegBytes = Base64.getDecoder().decode(jpeg);
        Bitmap image = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        // The JPEG is the frame at its full turned size, not the 540 x 960 scan size.
        assertEquals(720, image.getWidth());
        assertEquals(1280, image.getHeight());

        command("getGciImage");
        String[] data = lastScript().replaceAll(".*setGciData\\(\\[(.*)\\]\\).*", "$1").split(",");
        // setGciData sends the width, the height, the JPEG and the GCI bytes; the JPEG must match
        // the one just fetched.
        assertEquals(jpeg, data[2].replace("'", ""));
        ByteBuffer gci = ByteBuffer.wrap(Base64.getDecoder().decode(data[3].replace("'", "")))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("540", data[0]);
        assertEquals("960", data[1]);
        assertEquals(540, gci.getInt());
        assertEquals(960, gci.getInt());
        // The GCI holds two little-endian ints, width and height, then one byte per pixel: 8 + 540
        // x 960 = 518408 bytes.
        assertEquals(8 + 540 * 960, gci.capacity());
    }
}
