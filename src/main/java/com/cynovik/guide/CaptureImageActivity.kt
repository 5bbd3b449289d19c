/*
 * Takes a still photo with CameraX into a file path the caller supplies. startCamera waits for the
 * camera provider, builds a new Preview and ImageCapture, wires the buttons, and binds the use
 * cases to this activity's lifecycle on the selected camera; switching cameras repeats all of it.
 * A take writes the photo to photoFile and shows it for review. From the review the player can
 * retake, and the next take overwrites the file, or use it, which sets RESULT_OK and leaves
 * through navUp. Any other exit keeps the RESULT_CANCELED set in onCreate.
 */
package com.cynovik.guide

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.cynovik.sdk.core.util.ImageUtil
import java.io.File

/**
 * Takes one photo into the file named by the extra, the photo twin of CaptureVideoActivity: the
 * player reviews the picture, takes it again or uses it, which reports RESULT_OK.
 */
class CaptureImageActivity : BaseNavUpActivity() {
    private lateinit var takePictureButton: View
    private lateinit var switchCameraButton: View
    private lateinit var cancelButton: View
    private lateinit var retakeButton: View
    private lateinit var useButton: View
    private lateinit var imageViewer: ImageView
    private lateinit var overlayView: View

    /**
     * Flipped by the switch button; startCamera reads it each time it binds.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    /**
     * Assigned only once the camera provider is ready, as are the views.
     */
    private lateinit var imageCapture: ImageCapture
    private lateinit var preview: Preview

    /**
     * The path extra is required; without it the first access throws. Each take overwrites it.
     */
    private val photoFile by lazy { File(intent.getStringExtra("CaptureImageActivity_extra_file_path")!!) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the use button replaces this with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_capture_image)

        startCamera()
    }

    override fun navUpInternal() {
        finish()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // Runs on the main thread through the main executor, after the provider future completes.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            preview = Preview.Builder()
                .build()

            imageCapture = ImageCapture.Builder()
                .build()

            // Runs again on every rebind, looking the views up anew and replacing their listeners.
            // The take listener reads the imageCapture field when tapped, so it uses the newest
            // instance.
            setupButtons()

            val viewFinder = findViewById<PreviewView>(R.id.previewView)
            preview.setSurfaceProvider(viewFinder.surfaceProvider)

            try {
                // Rebinding after a camera switch needs the old use cases released first.
                cameraProvider.unbindAll()

                // Binding to the lifecycle lets CameraX open and close the camera as the activity
                // starts and stops.
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture)

            } catch(e: Exception) {
                // A failed bind is only logged; the screen is left as it is.
                Log.e("ImageCapture", "Use case binding failed", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun showReview(show: Boolean) {
        val review = if (show) View.VISIBLE else View.GONE
        // INVISIBLE, unlike GONE, keeps the capture button's space in the layout during review.
        takePictureButton.visibility = if (show) View.INVISIBLE else View.VISIBLE
        switchCameraButton.visibility = if (show) View.GONE else View.VISIBLE
        retakeButton.visibility = review
        useButton.visibility = review
        overlayView.visibility = review
        imageViewer.visibility = review
    }

    private val imageSavedCallback = object : ImageCapture.OnImageSavedCallback {
        // Called on the main executor given to takePicture, so it can update views.
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            takePictureButton.isEnabled = true
            // Reads the saved file back through ImageUtil.getScaledBitmap with bounds of 1024 by
            // 1024.
            imageViewer.setImageBitmap(ImageUtil.getScaledBitmap(photoFile, 1024, 1024))
            showReview(true)
        }

        override fun onError(exception: ImageCaptureException) {
            // The review is not shown, and with the button enabled again the player can retry.
            takePictureButton.isEnabled = true
            Log.e("ImageCapture", "Photo capture failed", exception)
        }
    }

    private fun setupButtons() {
        takePictureButton = findViewById(R.id.takePictureButton)
        switchCameraButton = findViewById(R.id.switchCameraButton)
        cancelButton = findViewById(R.id.cancelButton)
        retakeButton = findViewById(R.id.retakeButton)
        useButton = findViewById(R.id.useButton)

        imageViewer = findViewById(R.id.imageViewer)
        overlayView = findViewById(R.id.overlayView)

        takePictureButton.setOnClickListener {
            // Blocks a second tap until the photo is saved or has failed.
            takePictureButton.isEnabled = false
            imageCapture.takePicture(ImageCapture.OutputFileOptions.Builder(photoFile).build(),
                ContextCompat.getMainExecutor(this), imageSavedCallback)
        }

        switchCameraButton.setOnClickListener {
            // Toggles between the two default cameras; startCamera then rebinds with a new Preview
            // and ImageCapture.
            cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }

            startCamera()
        }

        cancelButton.setOnClickListener {
            // Leaves with the RESULT_CANCELED from onCreate, even after a photo was taken.
            finish()
        }

        retakeButton.setOnClickListener {
            // Only hides the review; the file stays until the next take overwrites it.
            showReview(false)
        }

        useButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            // Goes through navUp to navUpInternal, which finishes with the result set just above.
            this.navUp()
        }
    }
}
