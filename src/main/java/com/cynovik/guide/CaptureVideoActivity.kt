/*
 * Records a video with CameraX into the file named by an intent extra, then lets the user replay,
 * retake or accept it. startCamera waits for the camera provider and binds a preview and a video
 * capture use case to the activity lifecycle; only then does setupButtons wire the controls.
 * Starting a recording writes to photoFile with audio, and each recording event goes through
 * captureListener to updateUI, which swaps the controls and plays the file back once it is
 * finalized. A delayed Handler message stops the recording at the duration limit, and the result
 * stays RESULT_CANCELED unless the use button is pressed.
 */
package com.cynovik.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.VideoView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import java.io.File
import org.apache.commons.io.FileUtils

class CaptureVideoActivity : BaseNavUpActivity() {
    private lateinit var startRecordingButton: View
    private lateinit var stopRecordingButton: View
    private lateinit var switchCameraButton: View
    private lateinit var cancelButton: View
    private lateinit var retakeButton: View
    private lateinit var useButton: View
    private lateinit var videoViewer: VideoView
    private lateinit var overlayView: View

    /**
     * Read on every bind in startCamera and toggled by the switch button, so a new value takes
     * effect only after the next startCamera call.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    private lateinit var videoCapture: VideoCapture<Recorder>
    /**
     * Assigned only by the start button. The stop button becomes visible only after a Start event,
     * which follows this assignment.
     */
    private lateinit var recorder: Recording
    private lateinit var preview: Preview

    /**
     * The intent is read on first use, and the !! throws if the extra is absent. The same file is
     * deleted, recorded into and played back.
     */
    private val photoFile by lazy { File(intent.getStringExtra("CaptureImageActivity_extra_file_path")!!) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back, cancel and nav up all leave this result in place. Only the use button replaces it
        // with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_capture_video)

        startCamera()
    }

    override fun navUpInternal() {
        finish()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // Runs on the main executor, so the code below may touch views and assign the lateinit
        // fields that setupButtons and the click handlers read.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider = cameraProviderFuture.get()

            preview = Preview.Builder()
                .build()

            // An absent extra defaults to 0 and selects LOWEST. Any other value, for example 1,
            // selects HIGHEST.
            val captureQuality = when (intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)) {
                0 -> Quality.LOWEST
                else -> Quality.HIGHEST
            }

            val qualitySelector = QualitySelector.from(captureQuality)

            videoCapture = Recorder.Builder()
                .setQualitySelector(qualitySelector)
                .build()
                .run { VideoCapture.withOutput(this) }

            // Runs on every provider callback, including after a camera switch, so views are
            // looked up and listeners are set again each time.
            setupButtons()

            val viewFinder = findViewById<PreviewView>(R.id.previewView)
            preview.setSurfaceProvider(viewFinder.surfaceProvider)

            try {
                // Clearing earlier bindings lets a camera switch replace the old preview and
                // capture use cases instead of adding to them.
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, videoCapture)

            } catch(e: Exception) {
                // A failed bind is only logged. The preview stays blank and the buttons remain
                // wired.
                Log.e("VideoCapture", "Use case binding failed", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * On Start, it hides camera switching for the length of the take and re-enables the start
     * button that its click disabled. On Finalize, it re-enables stop, shows the review controls
     * and plays the recorded file.
     */
    private fun updateUI(event: VideoRecordEvent) {
        if (event is VideoRecordEvent.Status) {
            // Status updates need no UI changes.
        } else if (event is VideoRecordEvent.Start) {
            switchCameraButton.visibility = View.GONE
            startRecordingButton.visibility = View.INVISIBLE
            startRecordingButton.isEnabled = true
            stopRecordingButton.visibility = View.VISIBLE
        } else if (event is VideoRecordEvent.Finalize) {
            stopRecordingButton.visibility = View.INVISIBLE
            stopRecordingButton.isEnabled = true
            retakeButton.visibility = View.VISIBLE
            useButton.visibility = View.VISIBLE
            overlayView.visibility = View.VISIBLE
            videoViewer.visibility = View.VISIBLE
            videoViewer.setVideoPath(photoFile.absolutePath)
            videoViewer.start()
        }
    }

    private val captureListener = Consumer<VideoRecordEvent> { event ->
        updateUI(event)
        Log.i("VideoCapture", "Event: $event")
    }

    private fun setupButtons() {
        startRecordingButton = findViewById(R.id.startRecordingButton)
        stopRecordingButton = findViewById(R.id.stopRecordingButton)

        switchCameraButton = findViewById(R.id.switchCameraButton)
        cancelButton = findViewById(R.id.cancelButton)
        retakeButton = findViewById(R.id.retakeButton)
        useButton = findViewById(R.id.useButton)

        videoViewer = findViewById(R.id.videoViewer)
        overlayView = findViewById(R.id.overlayView)

        videoViewer.setOnCompletionListener {
            videoViewer.seekTo(0)
        }

        videoViewer.setOnClickListener {
            if (videoViewer.isPlaying) videoViewer.pause()
            else videoViewer.start()
        }

        startRecordingButton.setOnClickListener {
            // Stays disabled until the Start event, so repeated taps cannot begin a second
            // recording.
            startRecordingButton.isEnabled = false
            // Removes the previous take before recording over the same path, and does not fail if
            // no file exists yet.
            FileUtils.deleteQuietly(photoFile)

            recorder = videoCapture.output
                .prepareRecording(this, FileOutputOptions.Builder(photoFile).build())
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this), captureListener)

            // The default is 20 seconds. For example, 15 posts message 1 after 15000 ms, while 0
            // or a negative value sets no limit.
            val durationLimit = intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
            if (durationLimit > 0) handler.sendEmptyMessageDelayed(1, durationLimit * 1000L)
        }

        stopRecordingButton.setOnClickListener {
            recorder.stop()
            stopRecordingButton.isEnabled = false
            // Cancels the pending timeout so it cannot click stop a second time after a manual
            // stop.
            handler.removeMessages(1)
        }

        switchCameraButton.setOnClickListener {
            cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }

            // Rebinds with the new selector. This also builds a new preview and a new capture use
            // case.
            startCamera()
        }

        cancelButton.setOnClickListener {
            finish()
        }

        retakeButton.setOnClickListener {
            // Restores the pre-recording layout. The old file remains until the next start deletes
            // it.
            startRecordingButton.visibility = View.VISIBLE
            stopRecordingButton.visibility = View.INVISIBLE
            switchCameraButton.visibility = View.VISIBLE
            retakeButton.visibility = View.GONE
            useButton.visibility = View.GONE
            videoViewer.visibility = View.GONE
            overlayView.visibility = View.GONE
        }

        useButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            this.navUp()
        }
    }

    // Stops the recording when the duration limit is reached
    private val handler: Handler = object : Handler() {
        @SuppressLint("HandlerLeak")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // Goes through the stop button's handler, so a timeout stops the recording,
                    // disables the button and clears any queued message just as a tap does.
                    stopRecordingButton.performClick()
                }
            }
        }
    }
}
