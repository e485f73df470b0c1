package com.daldenor.installer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.DeviceStub
import stubs.ShizukuServerStub
import java.io.File

/**
 * The app's start here: `mvn test -Dtest=AppStart` opens MainActivity under Robolectric, on the
 * device stand-in with the Shizuku stand-in installed and running, and saves what it shows to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        DeviceStub.reset()
        val shizuku = ShizukuServerStub(RuntimeEnvironment.getApplication()).install().start()
        val ui = AppUi()
        ui.screenshot(File("target/start.png"))
        println("MainActivity shows: ${ui.texts()}")
        shizuku.stop()
    }
}
