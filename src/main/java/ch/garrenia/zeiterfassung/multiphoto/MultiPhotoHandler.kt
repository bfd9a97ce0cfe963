/*
 * Manages a form's photos from start to end. The owner calls bindView, then onViewCreated, then
 * onResume as needed, then unbindView when the view goes, and destroy when the form is done. The
 * photos list and the pending cameraFile survive view recreation, so photos are shown again on the
 * next bind. Every file lives in the cache folder multi_photo, and the handler deletes the files
 * it owns.
 */
package ch.garrenia.zeiterfassung.multiphoto

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.data.FileContainer
import ch.garrenia.zeiterfassung.databinding.MultiPhotoItemBinding
import ch.garrenia.zeiterfassung.databinding.MultiPhotoLayoutBinding
import java.io.File
import java.io.IOException
import java.util.UUID
import timber.log.Timber

/**
 * Photos of a form (e.g. receipts): added from the gallery or the camera through the fragment's
 * activity-result calls, shown with a remove button each, and handed on as files (copies in the
 * cache, deleted again by destroy). Create it with the fragment, as the result calls must be
 * registered before the fragment is created.
 */
class MultiPhotoHandler(private val fragment: Fragment) {

    /**
     * The handler owns these files; removing a photo also deletes its file.
     */
    private val photos = mutableListOf<FileContainer>()
    private var binding: MultiPhotoLayoutBinding? = null
    /**
     * The file handed to the camera app, kept until the result arrives.
     */
    private var cameraFile: File? = null

    /** The photos added, in the order they were added. */
    val images: List<FileContainer>
        get() = photos.toList()

    /**
     * Copies each picked URI into the cache; a URI whose copy fails is skipped, so the other
     * photos are still added.
     */
    private val galleryLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            uris.forEach { uri -> copyToFile(uri)?.let { photos += it } }
            showImages()
        }

    /**
     * Clears cameraFile before using it. A cancelled capture deletes the empty file, and a result
     * with no pending file is ignored.
     */
    private val cameraLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.TakePicture()) { isTaken ->
            val file = cameraFile ?: return@registerForActivityResult
            cameraFile = null
            if (isTaken) photos += FileContainer(file, "image/jpeg") else file.delete()
            showImages()
        }

    /**
     * If the user refuses the camera permission, nothing happens.
     */
    private val cameraPermissionLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) takePhoto()
        }

    fun bindView(binding: MultiPhotoLayoutBinding) {
        this.binding = binding
    }

    fun onViewCreated() {
        binding?.multiPhotoGalleryButton?.setOnClickListener { galleryLauncher.launch("image/*") }
        binding?.multiPhotoCameraButton?.setOnClickListener {
            // Asks for the camera permission only when it is missing; takePhoto then runs from the
            // permission result.
            val permission = ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA)
            if (permission == PackageManager.PERMISSION_GRANTED) takePhoto()
            else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        // Shows photos kept from an earlier view, for example after rotation.
        showImages()
    }

    /** Shows the photos again, e.g. after the gallery or the camera returned. */
    fun onResume() {
        showImages()
    }

    fun unbindView() {
        // Clearing the binding makes later showImages calls do nothing instead of touching a
        // destroyed view.
        binding = null
    }

    /** Deletes the copies of all photos. */
    fun destroy() {
        photos.forEach { it.file.delete() }
        photos.clear()
        cameraFile?.delete()
        cameraFile = null
    }

    private fun takePhoto() {
        val context = fragment.requireContext()
        val file = newPhotoFile()
        cameraFile = file
        // The authority must match a FileProvider declared for this package whose paths cover the
        // multi_photo cache folder; otherwise getUriForFile throws.
        cameraLauncher.launch(FileProvider.getUriForFile(context, context.packageName + ".provider", file))
    }

    private fun copyToFile(uri: Uri): FileContainer? {
        val resolver = fragment.requireContext().contentResolver
        val file = newPhotoFile()
        return try {
            // A null stream returns null before anything is written.
            val input = resolver.openInputStream(uri) ?: return null
            input.use { file.outputStream().use { output -> it.copyTo(output) } }
            // Falls back to image/jpeg when the resolver knows no type.
            FileContainer(file, resolver.getType(uri) ?: "image/jpeg")
        } catch (e: IOException) {
            // The file is deleted so that a partial copy doesn't stay in the cache.
            if (Timber.treeCount > 0) Timber.w(e, "photo couldn't be copied.")
            file.delete()
            null
        }
    }

    private fun newPhotoFile(): File {
        // mkdirs creates the folder on first use and does nothing once it exists.
        val directory = File(fragment.requireContext().cacheDir, "multi_photo").apply { mkdirs() }
        // A random UUID name keeps photos apart; the .jpg ending is used whatever the real type
        // is.
        return File(directory, UUID.randomUUID().toString() + ".jpg")
    }

    private fun showImages() {
        val container = binding?.multiPhotoImages ?: return
        // Rebuilds every thumbnail each time, so the views always match the photos list.
        container.removeAllViews()
        photos.forEach { photo ->
            val item = MultiPhotoItemBinding.inflate(LayoutInflater.from(container.context), container, true)
            item.multiPhotoItemImage.setImageBitmap(decodeThumbnail(photo.file))
            item.multiPhotoItemRemoveButton.setOnClickListener {
                // Removes the photo from the list and deletes its file, then redraws.
                photos.remove(photo)
                photo.file.delete()
                showImages()
            }
        }
    }

    private fun decodeThumbnail(file: File): Bitmap? {
        val size = fragment.resources.getDimensionPixelSize(R.dimen.multi_photo_thumbnail_size)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // The first decode reads only the size. For example, a 4000×3000 photo with a 300 px
        // thumbnail gives 3000/300 = 10, which the decoder rounds down to the power of two 8, so
        // the thumbnail is 500×375. A failed read gives -1, and the value is raised to 1.
        val sampleSize = (minOf(bounds.outWidth, bounds.outHeight) / size).coerceAtLeast(1)
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }
}
