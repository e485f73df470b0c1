package com.daldenor.installer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** MainActivity opened under Robolectric, read through Compose semantics and tapped with real touches. */
class AppUi {
    init {
        // A device has one Application per process; each test here has a new one, which the
        // factory's cached instance would not see.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val state: UiState get() = activity.vm.state.value

    init { settle() }

    /**
     * Lets [frames] frames' time pass on the main looper. The tasks run are counted, since an
     * endless animation (a spinner) asks for frame after frame and would never let it go idle.
     */
    fun settle(frames: Int = 10) = repeat(frames) {
        val looper = shadowOf(Looper.getMainLooper())
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        var tasks = 0
        while (!looper.isIdle && tasks++ < 50) looper.runOneTask()
    }

    private fun root(): ViewRootForTest = find(activity.window.decorView) as ViewRootForTest

    private fun find(v: View): View? = if (v is ViewRootForTest) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root().semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun textOf(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: ""

    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotEmpty() }

    fun shows(text: String) = texts().any { text in it }

    /** Taps the clickable node whose text is [text] at its centre, as a finger would. */
    fun tap(text: String) {
        val node = nodes().firstOrNull { text in textOf(it) && SemanticsActions.OnClick in it.config }
            ?: error("nothing to tap named '$text' in ${texts()}")
        val b = node.boundsInRoot
        val (x, y) = (b.left + b.right) / 2f to (b.top + b.bottom) / 2f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val e = MotionEvent.obtain(t, t + 50, action, x, y, 0)
            root().view.dispatchTouchEvent(e)
            e.recycle()
            settle(2)
        }
        settle()
    }

    /** Runs the main looper until [done] holds; the app's background work goes on meanwhile. */
    fun waitUntil(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; step ${state.step}, texts ${texts()}" }
            settle(1)
            Thread.sleep(5)
        }
        settle()
    }

    fun waitFor(step: Step) = waitUntil { state.step == step }

    fun screenshot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
