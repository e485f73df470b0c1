package com.daldenor.installer

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test fun opensOnTheHeroAndWelcomeCard() {
        val ui = AppUi()
        assertTrue(ui.texts().toString(), ui.shows("AOV Installer") && ui.shows("Sao lưu · Gỡ · Cài XAPK · Khôi phục"))
        assertTrue(ui.shows("Chào.") && ui.shows("Bắt đầu"))
    }
}
