/*
 * Runs a full-screen capture screen that shows a live camera preview in a rounded 3:4 frame, takes
 * a photo or accepts one from the album, shows it for confirmation, and reports exactly one
 * outcome to CustomCamera. The camera opens only once the permission is granted and the
 * TextureView surface exists, so onCreate, the permission callback, onSurfaceTextureAvailable and
 * onResume each try to open it. A shot is decoded, rotated and written as a JPEG in cacheDir on
 * the picture callback, then handed to showCaptureConfirmation on the UI thread, which releases
 * the camera and decodes a smaller copy on a worker thread. Confirm hands the file path on through
 * sendSuccess, while retake deletes it and reopens the camera. The resultSent flag lets only the
 * first of sendSuccess, sendError or sendCancel report and finish.
 */
package uts.sdk.modules.uaCustomCamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Built on the deprecated android.hardware.Camera API throughout, which is why the warnings are
 * suppressed. The activity is also its own SurfaceTextureListener.
 */
@Suppress("DEPRECATION")
class CustomCameraActivity : Activity(), TextureView.SurfaceTextureListener {
    /**
     * Non-null only between a successful Camera.open in openCamera and releaseCamera. onResume
     * reads null as meaning the camera must be reopened.
     */
    private var camera: Camera? = null
    /**
     * Once set, all three send methods return at once, and showCaptureConfirmation deletes any
     * file that arrives late.
     */
    private var resultSent = false
    private lateinit var preview: TextureView
    private lateinit var capturedImagePreview: ImageView
    private lateinit var shutterButton: ImageButton
    private lateinit var retakeButton: ImageButton
    private lateinit var confirmButton: ImageButton
    private lateinit var galleryButton: ImageButton
    /**
     * Temporary file awaiting confirmation. It is deleted when replaced, discarded, or when the
     * screen errors or cancels. Confirming clears it instead, so the path that was handed out is
     * left on disk.
     */
    private var pendingCaptureFile: File? = null
    private var pendingSource: String = SOURCE_CAMERA
    /**
     * Milliseconds since the epoch, stored as a Double. It is 0.0 when an album image has no
     * usable EXIF date.
     */
    private var pendingPhotoTakenAt: Double = 0.0
    private var confirmationPreviewBitmap: Bitmap? = null
    /**
     * Incremented by renderPreview and by discard. A background decode whose captured version no
     * longer matches is thrown away.
     */
    private var previewRenderVersion = 0
    /**
     * True while a still is shown. It blocks capturePhoto and stops the surface and resume
     * callbacks from reopening the camera.
     */
    private var isShowingCaptureConfirmation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(createContentView())

        // When permission is already granted but the texture is not ready yet,
        // onSurfaceTextureAvailable opens the camera later instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        } else if (preview.isAvailable) {
            openCamera(preview.surfaceTexture)
        }
    }

    private fun createContentView(): View {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
        }

        val previewFrame = FrameLayout(this).apply {
            // Clipping to the BACKGROUND outline rounds the corners of both the live preview and
            // the still, using the 36dp black drawable.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            background = roundedDrawable(Color.BLACK, 36)
        }

        preview = TextureView(this).apply {
            surfaceTextureListener = this@CustomCameraActivity
        }
        previewFrame.addView(
            preview,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        capturedImagePreview = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
        previewFrame.addView(
            capturedImagePreview,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val framePadding = dp(18)
        val topInset = dp(36)
        val bottomInset = dp(156)
        // Starts at 0×0, because the real size depends on the root's measured size, which is only
        // known after layout; post runs after that pass.
        val previewParams = FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        root.addView(previewFrame, previewParams)
        root.post {
            // Example: a 1080×2340 root at density 3 gives padding 54, insets 108 and 468,
            // available 972×1764. Then unit = min(972, 1323) / 3 = 324, the frame is 972×1296, and
            // topMargin = 108 + 234 = 342.
            val availableWidth = (root.width - framePadding * 2).coerceAtLeast(0)
            val availableHeight = (root.height - topInset - bottomInset).coerceAtLeast(0)
            // Largest 3:4 frame that fits, sized in whole thirds of its width
            val unit = minOf(availableWidth, availableHeight * 3 / 4) / 3
            val previewWidth = unit * 3
            // Truncating unit to a whole pixel keeps both sides exact multiples of it.
            val previewHeight = unit * 4
            previewParams.width = previewWidth
            previewParams.height = previewHeight
            previewParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // Centers the frame vertically in the band between the top and bottom insets, not in
            // the whole screen.
            previewParams.topMargin = topInset + ((availableHeight - previewHeight) / 2)
            previewFrame.layoutParams = previewParams
        }

        val closeButton = ImageButton(this).apply {
            setImageResource(R.drawable.ua_camera_close)
            background = roundedDrawable(Color.argb(150, 255, 255, 255), 28)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            contentDescription = "Close camera"
            setOnClickListener { sendCancel() }
        }
        val closeParams = FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START or Gravity.TOP).apply {
            leftMargin = dp(18)
            topMargin = dp(22)
        }
        root.addView(closeButton, closeParams)

        // Sits at the same spot as retakeButton, and the two are never visible together.
        galleryButton = ImageButton(this).apply {
            setImageResource(R.drawable.ua_camera_gallery)
            background = roundedDrawable(Color.argb(150, 255, 255, 255), 28)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            contentDescription = "Open album"
            setOnClickListener { pickFromAlbum() }
        }
        val galleryParams = FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = dp(30)
            bottomMargin = dp(38)
        }
        root.addView(galleryButton, galleryParams)

        shutterButton = ImageButton(this).apply {
            setImageResource(R.drawable.ua_camera_shutter)
            background = roundedDrawable(Color.WHITE, 39, Color.LTGRAY, 5)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            contentDescription = "Take photo"
            setOnClickListener { capturePhoto() }
        }
        val shutterParams = FrameLayout.LayoutParams(dp(78), dp(78), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            bottomMargin = dp(30)
        }
        root.addView(shutterButton, shutterParams)

        // Reuses the close icon, but it returns to the live preview instead of ending the screen.
        retakeButton = ImageButton(this).apply {
            setImageResource(R.drawable.ua_camera_close)
            background = roundedDrawable(Color.WHITE, 28)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            contentDescription = "Discard photo"
            visibility = View.GONE
            setOnClickListener { discardCaptureAndResumePreview() }
        }
        val retakeParams = FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = dp(30)
            bottomMargin = dp(38)
        }
        root.addView(retakeButton, retakeParams)

        confirmButton = ImageButton(this).apply {
            setImageResource(R.drawable.ua_camera_confirm)
            background = roundedDrawable(Color.WHITE, 28)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            contentDescription = "Use photo"
            visibility = View.GONE
            setOnClickListener { confirmCapturedPhoto() }
        }
        val confirmParams = FrameLayout.LayoutParams(dp(56), dp(56), Gravity.END or Gravity.BOTTOM).apply {
            rightMargin = dp(30)
            bottomMargin = dp(38)
        }
        root.addView(confirmButton, confirmParams)

        return root
    }

    /**
     * Truncates toward zero. For example, 18dp at density 2.625 is 47.25, which becomes 47px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Radii of 28 on 56dp buttons and 39 on the 78dp shutter are half the side length, so those
     * backgrounds draw as circles. A stroke is added only when strokeColor is given.
     */
    private fun roundedDrawable(color: Int, radiusDp: Int, strokeColor: Int? = null, strokeDp: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(color)
            if (strokeColor != null) {
                setStroke(dp(strokeDp), strokeColor)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, as with an interrupted request, yields null from firstOrNull
            // and is treated as a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                if (preview.isAvailable) openCamera(preview.surfaceTexture)
            } else {
                sendError(9008401, "Camera permission was denied")
            }
        }
    }

    private fun openCamera(surfaceTexture: SurfaceTexture?) {
        // A missing texture or a finishing activity returns silently, without reporting an error.
        if (surfaceTexture == null || isFinishing) return
        try {
            // Held in the field from the start, so the catch below can release it.
            Camera.open().also { camera = it }.apply {
                setDisplayOrientation(displayRotation())
                setPreviewTexture(surfaceTexture)
                // Example: against 4:3, a 1920×1080 size scores |5760−4320| = 1440, while
                // 1440×1080 and 640×480 both score 0. The tie then goes to 1440×1080 by its larger
                // area.
                val parameters = getParameters()
                // Closest to 4:3 first, then the largest area
                val previewSize = parameters.supportedPreviewSizes
                        ?.minWithOrNull(
                            compareBy<Camera.Size>(
                                { size -> kotlin.math.abs(size.width.toLong() * 3 - size.height.toLong() * 4) },
                                { size -> -(size.width.toLong() * size.height) }
                            )
                        )
                // If the driver lists no sizes, its default preview size stays in place.
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height)
                }
                // Prefers continuous-picture focus, then auto focus; when neither is supported,
                // the driver's current mode is kept.
                val focusMode = when {
                    parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true ->
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true ->
                        Camera.Parameters.FOCUS_MODE_AUTO
                    else -> null
                }
                if (focusMode != null) {
                    parameters.focusMode = focusMode
                }
                setParameters(parameters)
                startPreview()
            }
        } catch (error: Exception) {
            // Any failure from open, texture binding or parameters ends the whole screen with code
            // 9008402.
            releaseCamera()
            sendError(9008402, error.message ?: "Camera is unavailable")
        }
    }

    /**
     * Maps the display rotation to (90 − displayDegrees) mod 360. For example, ROTATION_180 is
     * 180°, so (90 − 180 + 360) mod 360 = 270. The same angle sets the preview orientation and
     * rotates the saved photo.
     */
    private fun displayRotation(): Int {
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 0
            Surface.ROTATION_180 -> 270
            Surface.ROTATION_270 -> 180
            else -> 90
        }
    }

    private fun capturePhoto() {
        if (isShowingCaptureConfirmation) return
        // A missing camera ends the screen with an error instead of waiting for the preview.
        val activeCamera = camera ?: run { sendError(9008402, "Camera preview is not ready"); return }
        // Disabled so a second tap cannot start another takePicture. Only
        // discardCaptureAndResumePreview turns it back on.
        shutterButton.isEnabled = false
        try {
            // Only the JPEG callback is passed, with null shutter and raw callbacks. File work
            // runs inside it, and the UI update is posted back with runOnUiThread.
            activeCamera.takePicture(null, null) { bytes, _ ->
                var source: Bitmap? = null
                var rotated: Bitmap? = null
                try {
                    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: throw IllegalArgumentException("Unable to decode captured photo")
                    source = decoded
                    // Uses the same angle as setDisplayOrientation, so the saved image is turned
                    // the same way the preview was drawn.
                    val matrix = Matrix().apply { postRotate(displayRotation().toFloat()) }
                    // At ROTATION_90 the angle is 0, so the matrix is the identity and
                    // createBitmap may return the decoded bitmap itself.
                    val output = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    rotated = output
                    // Named by the current time in milliseconds and kept in cacheDir until it is
                    // confirmed, discarded or deleted.
                    val target = File(cacheDir, "ua-camera-${System.currentTimeMillis()}.jpg")
                    FileOutputStream(target).use { stream ->
                        if (!output.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                            throw IllegalStateException("Unable to compress captured photo")
                        }
                    }
                    // photoTakenAt is the moment the file was written, not any EXIF value.
                    runOnUiThread {
                        showCaptureConfirmation(target, SOURCE_CAMERA, System.currentTimeMillis().toDouble())
                    }
                } catch (error: Exception) {
                    sendError(9008403, error.message ?: "Unable to save photo")
                } finally {
                    // Skips the rotated bitmap when it is the same object as source, so one bitmap
                    // is never recycled twice.
                    if (rotated != null && rotated !== source) {
                        rotated.recycle()
                    }
                    source?.recycle()
                }
            }
        } catch (error: Exception) {
            // Catches exceptions that takePicture itself throws. The shutter stays disabled, but
            // sendError finishes the screen anyway.
            sendError(9008403, error.message ?: "Unable to capture photo")
        }
    }

    private fun showCaptureConfirmation(imageFile: File, source: String, photoTakenAt: Double) {
        // A file that arrives after a result was sent, or while finishing, is deleted so it does
        // not linger in the cache.
        if (isFinishing || resultSent) {
            imageFile.delete()
            return
        }
        // A newer capture replaces an older one, and the older file is deleted.
        pendingCaptureFile?.delete()
        pendingCaptureFile = imageFile
        pendingSource = source
        pendingPhotoTakenAt = photoTakenAt
        isShowingCaptureConfirmation = true
        // The camera stays closed while the still is shown. discardCaptureAndResumePreview reopens
        // it.
        releaseCamera()
        capturedImagePreview.visibility = View.VISIBLE
        galleryButton.visibility = View.GONE
        shutterButton.visibility = View.GONE
        retakeButton.visibility = View.VISIBLE
        confirmButton.visibility = View.VISIBLE
        // Called after pendingCaptureFile is assigned, because renderPreview drops its bitmap
        // unless that field still equals imageFile.
        renderPreview(imageFile)
    }

    private fun discardCaptureAndResumePreview() {
        pendingCaptureFile?.delete()
        pendingCaptureFile = null
        // Invalidates any decode still running, so its bitmap is recycled instead of shown.
        previewRenderVersion++
        confirmationPreviewBitmap?.recycle()
        confirmationPreviewBitmap = null
        isShowingCaptureConfirmation = false
        capturedImagePreview.setImageDrawable(null)
        capturedImagePreview.visibility = View.GONE
        retakeButton.visibility = View.GONE
        confirmButton.visibility = View.GONE
        galleryButton.visibility = View.VISIBLE
        shutterButton.isEnabled = true
        shutterButton.visibility = View.VISIBLE
        // The camera reopens only if the texture still exists and the permission is still granted;
        // otherwise the shutter shows with no camera behind it.
        if (preview.isAvailable && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(preview.surfaceTexture)
        }
    }

    private fun confirmCapturedPhoto() {
        val file = pendingCaptureFile ?: return
        val source = pendingSource
        val photoTakenAt = pendingPhotoTakenAt
        // Disabled to absorb repeated taps. sendSuccess would ignore them anyway once resultSent
        // is set.
        confirmButton.isEnabled = false
        if (resultSent) return
        // Clearing the field passes the file to the receiver, so no delete path in this activity
        // can remove it afterwards.
        if (pendingCaptureFile == file) {
            pendingCaptureFile = null
        }
        sendSuccess(file.absolutePath, source, photoTakenAt)
    }

    private fun pickFromAlbum() {
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The result arrives in onActivityResult under REQUEST_ALBUM.
            startActivityForResult(intent, REQUEST_ALBUM)
        } catch (error: Exception) {
            sendError(9008404, error.message ?: "Unable to open album")
        }
    }

    @Deprecated("Deprecated in Android API 30")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_ALBUM) return
        // Backing out of the picker, or receiving no URI, cancels the whole screen instead of
        // returning to the camera.
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            sendCancel()
            return
        }
        // Runs on the UI thread, so the runOnUiThread inside copyAlbumImage executes immediately.
        copyAlbumImage(data.data!!)
    }

    private fun copyAlbumImage(uri: Uri) {
        try {
            // The EXIF date is read through its own stream before the copy opens a second one.
            val photoTakenAt = readPhotoTakenAt(uri)
            val input = contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("Unable to read selected image")
            input.use { stream ->
                val target = File(cacheDir, "ua-album-${System.currentTimeMillis()}.jpg")
                FileOutputStream(target).use { output -> stream.copyTo(output) }
                runOnUiThread { showCaptureConfirmation(target, SOURCE_ALBUM, photoTakenAt) }
            }
        } catch (error: Exception) {
            sendError(9008404, error.message ?: "Unable to read selected image")
        }
    }

    private fun renderPreview(imageFile: File) {
        // Captures the new version so the worker's result can be checked against later discards or
        // renders.
        val requestVersion = ++previewRenderVersion
        Thread {
            // If decoding fails, the worker simply stops, leaving the preview empty with no error
            // reported.
            val bitmap = decodeSampledBitmap(imageFile, 1440) ?: return@Thread
            runOnUiThread {
                // Drops the bitmap if the activity is finishing, a newer render or discard has
                // happened, or the pending file has changed.
                if (isFinishing || requestVersion != previewRenderVersion || pendingCaptureFile != imageFile) {
                    bitmap.recycle()
                    return@runOnUiThread
                }
                // The previous bitmap is recycled only after a replacement is ready to be shown.
                confirmationPreviewBitmap?.recycle()
                confirmationPreviewBitmap = bitmap
                capturedImagePreview.setImageBitmap(bitmap)
            }
        }.start()
    }

    /**
     * Finds the smallest power-of-two sample size that brings both sides within maximumDimension.
     * Example: 4000×3000 with a maximum of 1440 tries 1 and 2, then stops at 4, giving 1000×750.
     */
    private fun decodeSampledBitmap(imageFile: File, maximumDimension: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
        // A bounds-only decode of an unreadable file leaves non-positive sizes, so null is
        // returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        while (
            bounds.outWidth / sampleSize > maximumDimension ||
            bounds.outHeight / sampleSize > maximumDimension
        ) {
            sampleSize *= 2
        }

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(imageFile.absolutePath, options)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Covers both the first surface and one recreated after the view was detached, but not
        // while a still is on screen.
        if (!isShowingCaptureConfirmation && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once the camera has
     * let go of it.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releaseCamera()
        return true
    }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onPause() {
        // Released before super.onPause, so the camera is free while the activity is paused;
        // onResume reopens it.
        releaseCamera()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // onPause released the camera; it opens again on the surface that is still there.
        if (camera == null && !isShowingCaptureConfirmation && preview.isAvailable &&
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(preview.surfaceTexture)
        }
    }

    private fun releaseCamera() {
        camera?.apply {
            // A stopPreview failure is swallowed so that release still runs.
            try {
                stopPreview()
            } catch (_: Exception) {
            }
            release()
        }
        camera = null
    }

    /**
     * Ends the screen through sendCancel without calling super, which reports the cancel before
     * finishing.
     */
    override fun onBackPressed() {
        sendCancel()
    }

    private fun readPhotoTakenAt(uri: Uri): Double {
        // The ExifInterface constructor that takes an InputStream exists only from API 24, so
        // older devices report 0.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0.0
        }

        return try {
            contentResolver.openInputStream(uri)?.use { stream ->
                val exif = ExifInterface(stream)
                // The original capture time is preferred, with the general DateTime tag as the
                // fallback.
                val value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME)

                val timestamp = if (value != null) {
                    // No time zone is set on the formatter, so the EXIF text is read in the
                    // device's default zone. A ParseException reaches the catch and yields 0.0.
                    val formatter = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                    formatter.parse(value)?.time ?: exif.dateTime
                } else {
                    exif.dateTime
                }

                // A non-positive timestamp, like a missing one, is reported as 0.0.
                timestamp.takeIf { it > 0 }?.toDouble() ?: 0.0
            } ?: 0.0
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Unlike sendError and sendCancel, it leaves the image file on disk, since its path is being
     * reported.
     */
    private fun sendSuccess(imagePath: String, source: String, photoTakenAt: Double) {
        if (resultSent) return
        resultSent = true
        // The view lets go of the still first, so the finishing screen never draws a recycled bitmap.
        capturedImagePreview.setImageDrawable(null)
        confirmationPreviewBitmap?.recycle()
        confirmationPreviewBitmap = null
        CustomCamera.success(imagePath, source, photoTakenAt)
        finish()
    }

    /**
     * Deletes any pending file and frees the preview bitmap before reporting the code and message.
     */
    private fun sendError(code: Int, message: String) {
        if (resultSent) return
        resultSent = true
        pendingCaptureFile?.delete()
        pendingCaptureFile = null
        capturedImagePreview.setImageDrawable(null)
        confirmationPreviewBitmap?.recycle()
        confirmationPreviewBitmap = null
        CustomCamera.error(code, message)
        finish()
    }

    /**
     * Cleans up the same way as sendError, then reports the cancel to CustomCamera.
     */
    private fun sendCancel() {
        if (resultSent) return
        resultSent = true
        pendingCaptureFile?.delete()
        pendingCaptureFile = null
        capturedImagePreview.setImageDrawable(null)
        confirmationPreviewBitmap?.recycle()
        confirmationPreviewBitmap = null
        CustomCamera.cancel()
        finish()
    }

    companion object {
        /**
         * The two request codes keep the permission callback and the album result apart.
         */
        private const val REQUEST_CAMERA_PERMISSION = 7101
        private const val REQUEST_ALBUM = 7102
        /**
         * Passed through to CustomCamera so it can tell a shot from an album pick.
         */
        private const val SOURCE_CAMERA = "camera"
        private const val SOURCE_ALBUM = "album"
    }
}
