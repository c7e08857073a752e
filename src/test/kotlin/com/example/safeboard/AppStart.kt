package com.example.safeboard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import com.example.safeboard.viewmodel.BooruViewModel
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: does the host's part. Robolectric stands in for the device and starts
 * MainActivity as Android would; the run waits for the first loads, prints the texts on screen
 * and writes target/screenshots/start.png. README's start command runs it through main().
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val viewModel = ViewModelProvider(rule.activity)[BooruViewModel::class.java]
        settle(60_000) { viewModel.startSettled }
        repeat(20) { Thread.sleep(100); rule.waitForIdle() } // lets the thumbnails arrive
        val screen = Rect(0f, 0f, rule.activity.window.decorView.width.toFloat(), rule.activity.window.decorView.height.toFloat())
        val lines = mutableListOf<String>()
        collectTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), screen, lines)
        println("---- screen ----")
        lines.forEach(::println)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${file.absolutePath}")
    }

    private fun collectTexts(node: SemanticsNode, screen: Rect, out: MutableList<String>) {
        if (node.boundsInWindow.overlaps(screen)) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
        }
        node.children.forEach { collectTexts(it, screen, out) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
