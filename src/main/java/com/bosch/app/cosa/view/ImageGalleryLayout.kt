package com.bosch.app.cosa.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Environment
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.dialog.ConfirmDialog
import app.dialog.OnFileResultListener
import app.login.DialogUtils
import app.login.PageSelectListener
import app.stop.ImageOverlayView
import com.bosch.app.cosa.MainActivity
import com.bosch.app.cosa.view.forms.elements.DimensionUtils
import click.ViewClickListener
import de.adac.porta.II.R
import java.io.File

/**
 * Contains stateful logic for images, including rendering a LinearLayout
 * with thumbnail previews, camera button and image deletion.
 */
abstract class ImageGalleryLayout(context: Context) : LinearLayout(context), OnFileResultListener, PageSelectListener, View.OnLongClickListener {
    /**
     * View contains images in rows, count of rows initially is one.
     * For each row the width sum of the contained images is tracked.
     * If the total width exceeds the available viewing width new rows
     * are created.
     */
    var deviceWidth: Int = 0
    /**
     * Pixel width already used in the last row. It is reset whenever a new row is started.
     */
    var currentRowSum: Int = 0

    /**
     * Equals to ELEMENTSIZE but applying density
     */
    protected var devicePixelElementWidth: Int = 0

    /**
     * A maxRows with value zero means no max is needed, this field is a little hacky as the next page is also taken into
     * account
     */
    var maxRows: Int
    /**
     * Any value of zero or below means there is no limit on the number of images.
     */
    var maxImages = -1

    /**
     * Counts how many images have been added already, used to determine when to visually stop
     */
    private var imageCount: Int
    private var cameraButton: Button? = null

    private val cameraPermissionRequestCode = 4321

    private val cameraRequestCode = 1

    /**
     * The border area of each view from each side.
     */
    private val density: Float
    /**
     * The size in dp of the view rendered on the screen
     */
    val ELEMENTSIZE: Int
    /**
     * Rows of the gallery, each a horizontal LinearLayout holding images.
     */
    private var rows: MutableList<LinearLayout> = ArrayList()
    private var imageViews: MutableList<ImageOverlayView> = ArrayList()
    /**
     * Holds the maxRows value in force before the overflow tile switched to full mode. A nonzero
     * value makes layoutImages add the previous button.
     */
    private var pendingMaxRows: Int

    /**
     * @param size Button diameter in dp
     */
    private fun addCameraButton(size: Int) {
        val button = Button(context)
        FontHelper.applyIconFont(context, button)
        button.setText(R.string.fa_camera)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.default_text_size))
        button.setOnClickListener { view -> onCameraButtonClick(view) }
        button.minHeight = DimensionUtils.dpToPx(resources, size)
        button.maxWidth = DimensionUtils.dpToPx(resources, size)
        button.maxHeight = DimensionUtils.dpToPx(resources, size)
        button.minWidth = DimensionUtils.dpToPx(resources, size)
        button.background = ContextCompat.getDrawable(context, R.drawable.sd_cc_button_background)

        val cameraButtonLayoutParams = LinearLayout.LayoutParams(
                DimensionUtils.dpToPx(resources, size), DimensionUtils.dpToPx(resources, size)
        )
        val shift = DimensionUtils.dpToPx(resources, 2)
        val bottomShift = DimensionUtils.dpToPx(resources, 8)
        cameraButtonLayoutParams.setMargins(shift, shift, shift, bottomShift)
        button.layoutParams = cameraButtonLayoutParams
        // The row is chosen before the width is added to currentRowSum, because a new row resets
        // the sum to zero.
        val row = getOrCreateRow(button.minWidth)
        currentRowSum += button.minWidth
        button.isEnabled = isEnabled
        cameraButton = button
        row.addView(button)
    }

    /**
     * @param size Button diameter in dp
     */
    private fun addPreviousButton(size: Int) {
        val button = Button(context)
        FontHelper.applyIconFont(context, button)
        button.setText(R.string.fa_caret_left)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.default_text_size))
        button.setOnClickListener { view -> onPreviousButtonClick(view) }
        button.minHeight = DimensionUtils.dpToPx(resources, size)
        button.maxWidth = DimensionUtils.dpToPx(resources, size)
        button.maxHeight = DimensionUtils.dpToPx(resources, size)
        button.minWidth = DimensionUtils.dpToPx(resources, size)
        button.background = ContextCompat.getDrawable(context, R.drawable.sd_cc_button_background)

        val cameraButtonLayoutParams = LinearLayout.LayoutParams(
                DimensionUtils.dpToPx(resources, size), DimensionUtils.dpToPx(resources, size)
        )
        val shift = DimensionUtils.dpToPx(resources, 2)
        val bottomShift = DimensionUtils.dpToPx(resources, 8)
        cameraButtonLayoutParams.setMargins(shift, shift, shift, bottomShift)
        button.layoutParams = cameraButtonLayoutParams
        val row = getOrCreateRow(button.minWidth)
        currentRowSum += button.minWidth
        row.addView(button)
    }


    private fun onPreviousButtonClick(view: View?) {
        maxRows = pendingMaxRows
        pendingMaxRows = 0
        refresh()
    }

    private fun getOrCreateRow(width: Int): LinearLayout {
        // The comparison is strict, so an element that would exactly fill the row starts a new
        // one. A call with no rows yet always creates one.
        if (rows.size > 0 && currentRowSum + width < deviceWidth) {
            return rows[rows.size - 1]
        }
        val newRow = LinearLayout(context)
        newRow.orientation = LinearLayout.HORIZONTAL
        newRow.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(newRow)
        rows.add(newRow)
        currentRowSum = 0
        return newRow
    }

    private fun initScreenMetrics() {
        orientation = LinearLayout.VERTICAL
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val point = Point()
        display.getRealSize(point)
        deviceWidth = point.x
        devicePixelElementWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ELEMENTSIZE.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Deletes the confirmed image and refreshes all the rows.
     *
     * @param v View of the image to be deleted.
     * @param dialog Dialog where confirm occured.
     * @param which Value representing the clicked button.
     */
    private fun onDeleteConfirmed(v: View, dialog: DialogInterface?, @Suppress("UNUSED_PARAMETER") which: Int) {
        // An empty hash skips deletion and leaves the layout unchanged.
        val imgHash = (v as ImageOverlayView).imgHash
        if (imgHash != "") {
            removeImage(imgHash)
            refresh()
        }
    }


    private fun onDeleteCancelled(dialog: DialogInterface?, @Suppress("UNUSED_PARAMETER") which: Int) {
        DialogUtils.dismiss(dialog)
    }
    private fun addImageView(image: Bitmap?, imgHash: String, elementWidth: Int, remainingImages: Int): Boolean {
        if (image == null) {
            return false
        }
        val row = getOrCreateRow(elementWidth)
        val imageView = ImageOverlayView(context)
        imageView.imgHash = imgHash
        if (remainingImages > 0) {
            imageView.prefixText = "+"
            imageView.mainText = "" + remainingImages
        } else
            if(isImageDisabled(imgHash)){
                imageView.prefixText = ""
                imageView.isChecked = false
                imageView.setSurroundColor(R.color.iosRedColor)
            } else  {
                imageView.setSurroundColor(R.color.colorWhite)
            }
        val layoutParams = LayoutParams(elementWidth, elementWidth)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        // This is the left plus right margin. It is counted into the row width so that wrapping
        // accounts for spacing.
        val border = density.toInt() + density.toInt()
        layoutParams.setMargins(density.toInt(), density.toInt(), density.toInt(), density.toInt())
        imageView.setImageBitmap(image)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.layoutParams = layoutParams
        if (remainingImages > 0) {
            imageView.setOnClickListener(object : ViewClickListener() {
                override fun onViewClick(v: View?) {
                    // Switches to full mode: maxRows 0 never equals rows.size, so no overflow tile
                    // is produced on the next layout.
                    pendingMaxRows = maxRows
                    maxRows = 0
                    refresh()
                }

            })
        } else {
            imageView.setOnClickListener(object : ViewClickListener() {
                override fun onViewClick(v: View?) {
                    onImageClicked(imgHash)
                }

            })
        }
        if (isEnabled) {
            imageView.setOnLongClickListener(this)
        }
        currentRowSum += elementWidth + border
        imageViews.add(imageView)
        row.addView(imageView)

        return true
    }

    private fun launchCamera(activity: MainActivity, requestCode: Int) {

        val intent = Intent()
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (dir != null) {
            // The fixed name means each capture overwrites the previous file.
            val wordsFile = File(dir.path, "cosa_gallery_img") // TODO Check if naming schema matters
            val photoURI = FileProvider.getUriForFile(
                    context,
                    "de.adac.porta.II.provider",
                    wordsFile
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            intent.action = MediaStore.ACTION_IMAGE_CAPTURE
            // The callback is registered before the camera starts so that onResult is routed to
            // this view. Nothing happens if external storage is unavailable.
            activity.registerImageCallback(requestCode, this)
            activity.startActivityForResult(intent, requestCode)
        }

    }

    override fun onResult(requestCode: Int, file: File?) {
        if (file != null && file.exists()) {
            onImageFileReady(file)
        }
        // Refresh also runs when the capture produced no file, for example when it was cancelled.
        refresh()
        setBackgroundResource(0)
    }

    override fun onPageSelected(position: Int) {
        when (position) {
            // Positions are compared with the request code passed to
            // requestPermissionWithRationale. This acts as the permission-granted callback and
            // launches the camera.
            cameraPermissionRequestCode -> {
                val activity = MainActivity.getMainActivity()
                launchCamera(activity, cameraRequestCode)
            }
        }

    }

    abstract val images: Map<String, Bitmap>
    abstract fun onImageClicked(imgHash: String)
    abstract fun removeImage(imgHash: String)
    abstract fun onImageFileReady(file: File)
    abstract fun isImageDisabled(imgHash: String) : Boolean

    override fun onPageDeselected(position: Int) {
        when (position) {
            cameraPermissionRequestCode -> {
                // Denial case for the same permission request code.
                Toast.makeText(context, R.string.camera_access_needed, Toast.LENGTH_LONG).show()
            }
        }

    }

    private fun onCameraButtonClick(view: View?) {
        val activity = MainActivity.getMainActivity()
        if (activity != null) {
            // The limit is checked before the permission request, so a full gallery never prompts
            // for the camera.
            if (maxImages > 0 && images.size >= maxImages) {

                Toast.makeText(activity, R.string.max_images, Toast.LENGTH_LONG).show()
            } else if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchCamera(activity, cameraRequestCode)
            } else {
                activity.requestPermissionWithRationale(android.Manifest.permission.CAMERA, cameraPermissionRequestCode, this)
            }
        }

    }

    fun refresh() {
        layoutImages(ELEMENTSIZE)
    }

    override fun onLongClick(v: View?): Boolean {
        if (v is ImageOverlayView) {
            val dialog = ConfirmDialog(context, context.getString(R.string.delete))
            dialog.setMessageBuilder(StringBuilder(context.getString(R.string.delete_image)))
            dialog.setYesButton { diag: DialogInterface?, buttonViewId: Int ->
                onDeleteConfirmed(v, diag, buttonViewId)
            }
            dialog.setNoButton { diag: DialogInterface?, buttonViewId: Int ->
                onDeleteCancelled(diag, buttonViewId)
            }
            dialog.show()
            return true
        }

        return false
    }

    /**
     * By setting enabled to false the long click listeners of present
     * images are removed to disallow deleting them, and the camera
     * button is disabled.
     *
     * @param enabled New enabled state
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (cameraButton != null) {
            cameraButton!!.isEnabled = enabled
        }

        if (enabled) {
            for (v in this.imageViews) {
                v.setOnLongClickListener(this)
            }
        } else {
            for (v in this.imageViews) {
                v.setOnLongClickListener(null)
            }
        }
    }


    /**
     * @param elementSize Size of the camera button in dp
     */
    fun layoutImages(elementSize: Int) {
        removeAllViews()
        // Dropped so that setEnabled does not touch a button that has been removed.
        cameraButton = null
        this.imageViews = ArrayList()
        // Example: 1080 px width, 96 dp = 288 px, density 2 dp = 6 px gives 1080 / (288 + 12) =
        // 3.6, truncated to 3 images per row.
        val maxRowImagesRaw = (deviceWidth / (devicePixelElementWidth + 2 * density))
        val maxRowImages =  maxRowImagesRaw.toInt()
        currentRowSum = 0
        imageCount = 0
        rows = ArrayList()
        // The first row always exists and starts with the camera button.
        getOrCreateRow(0)
        addCameraButton(elementSize)
        val images = this.images
        for (key in images.keys) {
            // The count is raised before use, so images.size - imageCount is the number of images
            // after this one.
            imageCount++
            val remainingImages: Int
            // On the last permitted row, once it holds at least maxRowImages - 1 children, this
            // image becomes a "+N" tile. Example: with 3 per row and 2 children, 2 - 3 = -1 > -2,
            // so the tile is shown. maxRows 0 never matches, since rows.size is at least 1.
            if (maxRows == rows.size && rows[rows.size - 1].childCount - maxRowImages > -2) {
                remainingImages = this.images.size - imageCount
            } else {
                remainingImages = 0
            }

            addImageView(images[key], key, devicePixelElementWidth, remainingImages)

            // The layout stops after the overflow tile, so the previous button is never added in
            // preview mode.
            if (remainingImages > 0) {
                return
            }
        }
        // Set only by the overflow tile's click, and always to a nonzero maxRows, because that
        // tile requires maxRows == rows.size.
        if (pendingMaxRows != 0) {
            addPreviousButton(this.ELEMENTSIZE)
        }

    }


    init {
        imageCount = 0
        cameraButton = null
        rows = ArrayList()
        imageViews = ArrayList()
        // Density must be set before initScreenMetrics uses ELEMENTSIZE. Init blocks run in
        // declaration order.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F, resources.displayMetrics)
        ELEMENTSIZE = 96 // TODO Find a general working solution to layouting this
        initScreenMetrics()
    }

    /**
     * A maxRows with value zero means no max is needed, this field is a little hacky as the next page is also taken into
     * account
     */
    init {
        // Zero disables the row limit, so the gallery starts in full mode until maxRows is set.
        maxRows = 0
    }

    /**
     * Viewer can either be in the preview image mode consisting of only one row, with an additional button to switch to
     * the full mode.
     */
    init {
            pendingMaxRows = 0
    }
}
