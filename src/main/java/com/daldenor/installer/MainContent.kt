/*
 * Renders the screen by collecting the view model's state and handing it to the activity's StepUi
 * below its Hero header. Because the whole screen sits in one vertically scrolled column, tall
 * step content scrolls together with the header.
 */
package com.daldenor.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.daldenor.installer.ui.colors

// Screen content: scrollable column with the hero header and the current step's UI.
internal class MainContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and
        // each new value recomposes this function, so StepUi is called again with it.
        val state by activity.vm.state.collectAsStateWithLifecycle()
        // pad carries the Scaffold's insets, and applying it before verticalScroll keeps those
        // insets outside the scrolling area.
        Scaffold(containerColor = colors.bg) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
                activity.Hero()
                Spacer(Modifier.height(8.dp))
                // spacedBy(12.dp) puts 12dp between each element StepUi emits, so the steps need
                // no spacers of their own.
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) { activity.StepUi(state) }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
