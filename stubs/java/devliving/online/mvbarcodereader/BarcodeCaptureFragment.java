// Stand-in for MVBarcodeReader's BarcodeCaptureFragment. The camera is a device this stand-in
// does not have: the fragment shows a plain view with the flash button, and a detected code is
// handed in through onBarcodeDetected (what a test, or a camera pipeline, calls). Like the real
// scanner, it reports one code and then waits for onResume() before reporting the next.
package devliving.online.mvbarcodereader;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

import online.devliving.mobilevisionpipeline.camera.CameraSource;

public class BarcodeCaptureFragment extends Fragment {

    public View flashToggle;
    public CameraSource mCameraSource;

    private BarcodeScanningListener mListener;
    private boolean mDetecting = true;

    public BarcodeCaptureFragment() {
    }

    public void setListener(BarcodeScanningListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        ImageButton flash = new ImageButton(inflater.getContext());
        flash.setContentDescription("Flash");
        preview.addView(flash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())
                        ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            }
        });
        flashToggle = flash;
        mCameraSource = new CameraSource();
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        mDetecting = true;
    }

    /** A code seen by the camera: reported to the listener unless a report awaits onResume(). */
    public void onBarcodeDetected(Barcode barcode) {
        if (!mDetecting || mListener == null) {
            return;
        }
        mDetecting = false;
        mListener.onBarcodeScanned(barcode);
    }

    public interface BarcodeScanningListener {
        void onBarcodeScanned(Barcode barcode);

        void onBarcodesScanned(List<Barcode> barcodes);

        void onBarcodeScanningFailed(String reason);
    }
}
