package com.daldenor.installer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here: `mvn test -Dtest=AppStart` opens MainActivity under Robolectric and
 * saves what it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val ui = AppUi()
        ui.screenshot(File("target/start.png"))
        println("MainActivity shows: ${ui.texts()}")
    }
}
