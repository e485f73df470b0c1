/*
 * Supplies the activity's view model store, read only when the producer is invoked.
 */
package com.daldenor.installer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
