/*
 * Loads a 3 by 2 PNG written to a temporary folder, and a path with no file, through a script's ui
 * object, which uses Glide. Every load passes a callback. load records the callback's first answer
 * as a value and error pair, idling the main looper until it arrives or 10 seconds pass. The tests
 * check decoded sizes, a GlideException for the missing file, an ImageView that gets its drawable
 * or reports the error, and that cancelling clears the request the view holds.
 */
package org.lormerex.autojspro.v8.api.global

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import com.bumptech.glide.R
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.Request
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scripting.builtIns
import scripting.runScript
import scripting.stopAndAwait

@RunWith(RobolectricTestRunner::class)
class ImageLoadingTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val ui by lazy { runScript().builtIns().ui }
    /**
     * Lazy, so the file is written on first use, while the TemporaryFolder rule has its root in
     * place.
     */
    private val png by lazy { folder.newFile("a.png").also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.path }
    private val missing get() = File(folder.root, "missing.png").path
    /**
     * Fixed 3 by 2 layout params give Glide a target size without a layout pass, matching the
     * image.
     */
    private fun view() = ImageView(app).apply { layoutParams = ViewGroup.LayoutParams(3, 2) }

    @After
    fun stop() = stopAndAwait(true)

    // Glide decodes off the main thread and answers on the main looper
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Fails the test if the 10 second deadline passed before the condition held.
        assertTrue(done())
    }

    private fun <T> load(start: ((T?, Throwable?) -> Drawable?) -> Unit): Pair<T?, Throwable?> {
        var answer: Pair<T?, Throwable?>? = null
        // The callback only records what it received and returns null as its Drawable answer.
        start { value, error -> answer = value to error; null }
        idleUntil { answer != null }
        return answer!!
    }

    @Test
    fun bitmapAndDrawableArriveOrFail() {
        // A Bitmap decoded from the 3 by 2 PNG must be 3 wide and 2 high.
        val bitmap = load<Bitmap> { ui.loadImageBitmap(view(), png, it) }.first!!
        assertEquals(3 to 2, bitmap.width to bitmap.height)
        val drawable = load<Drawable> { ui.loadImageDrawable(view(), png, it) }.first!!
        assertEquals(3 to 2, drawable.intrinsicWidth to drawable.intrinsicHeight)
        // A path with no file must reach the callback as a GlideException, not as a value.
        assertTrue(load<Bitmap> { ui.loadImageBitmap(view(), missing, it) }.second is GlideException)
        assertTrue(load<Drawable> { ui.loadImageDrawable(view(), missing, it) }.second is GlideException)
    }

    @Test
    fun imageIntoViewShowsOrReportsFailure() {
        val imageView = view()
        val errors = ArrayList<Throwable?>()
        ui.loadImageInto(imageView, png) { errors += it }
        idleUntil { imageView.drawable != null }
        ui.loadImageInto(view(), missing) { errors += it }
        idleUntil { errors.isNotEmpty() }
        assertTrue(errors.single() is GlideException)
    }

    @Test
    fun cancelClearsTheViewsRequest() {
        val view = view()
        ui.loadImageBitmap(view, png) { _, _ -> null }
        // Glide keeps the view's request in the tag under this id, so it is fetched before
        // cancelling.
        val request = view.getTag(R.id.glide_custom_view_target_tag) as Request
        ui.cancelImageRequest(view)
        assertTrue(request.isCleared)
    }
}
