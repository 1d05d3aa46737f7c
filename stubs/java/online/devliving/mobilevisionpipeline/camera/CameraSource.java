// Stand-in for the mobile-vision-pipeline CameraSource. There is no camera here: it only keeps
// the flash mode it is set to (starting with the flash off).
package online.devliving.mobilevisionpipeline.camera;

import android.hardware.Camera;

public class CameraSource {

    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * This stub always returns true and keeps the mode it is given. The real CameraSource returns
     * false, leaving the flash as it was, when no camera is open or the mode is not supported.
     */
    public boolean setFlashMode(String mode) {
        flashMode = mode;
        return true;
    }
}
