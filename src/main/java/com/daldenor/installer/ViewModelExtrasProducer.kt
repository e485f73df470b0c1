package com.daldenor.installer

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A non-null producer result replaces the activity's defaults entirely; the two are never merged.
 */
private class ViewModelExtrasProducer(
        private val extrasProducer: (() -> CreationExtras?)?,
        private val activity: ComponentActivity
) : () -> CreationExtras {
    // Falls back to the activity's default extras when no producer is given or it yields null.
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
