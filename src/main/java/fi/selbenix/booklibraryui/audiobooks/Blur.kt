/*
 * Blurs an image file off the main thread with RenderScript's intrinsic blur and passes the result
 * back on the main thread. configure must run before blurImage because both executors are
 * lateinit. blurImage decodes the file on the background executor, blurs it into a second
 * allocation and copies the result back into the decoded bitmap. It then calls completion on the
 * main executor with that bitmap, or with null when decoding or blurring fails.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

object Blur {
    private lateinit var mainThreadExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    fun configure (mainThreadExecutor: Executor, backgroundExecutor: Executor) {
        this.mainThreadExecutor = mainThreadExecutor
        this.backgroundExecutor = backgroundExecutor
    }

    fun blurImage (context: Context, file: File, completion: (Bitmap?) -> Unit) {
        this.backgroundExecutor.execute(Runnable {
            // A file that cannot be decoded reports null before any RenderScript objects are
            // created.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: run {
                this.mainThreadExecutor.execute(Runnable {
                    completion(null)
                })
                return@Runnable
            }

            // These are declared outside the try so the finally block can destroy whatever was
            // created before a failure.
            var script: RenderScript? = null
            var inAlloc : Allocation? = null
            var outAlloc : Allocation? = null
            var scriptBlur : ScriptIntrinsicBlur? = null

            try {
                val rs = RenderScript.create(context).apply { script = this }
                rs.setMessageHandler(RenderScript.RSMessageHandler())
                inAlloc = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
                // The output has the input's type, so the blurred pixels can be copied straight
                // back into the source bitmap.
                outAlloc = Allocation.createTyped(rs, inAlloc?.type)
                scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply {
                    setInput(inAlloc)
                    // 25 is the largest radius ScriptIntrinsicBlur accepts.
                    setRadius(25f /* radius */)
                    forEach(outAlloc)
                }
                // The decoded bitmap is overwritten in place, so completion receives the same
                // object that was decoded.
                outAlloc.copyTo(bitmap)

            } catch (e: Exception) {
                Log.error("Error blurring image: ${e.localizedMessage}")
                this.mainThreadExecutor.execute(Runnable {
                    completion(null)
                })
                return@Runnable
            } finally {
                script?.destroy()
                inAlloc?.destroy()
                outAlloc?.destroy()
                scriptBlur?.destroy()
            }

            // This runs after the finally block, so the RenderScript resources are already
            // released when completion gets the bitmap.
            this.mainThreadExecutor.execute(Runnable {
                completion(bitmap)
            })
        })
    }
}
