@file:JvmName("CommonKt")

package com.valrerex.pictureshow

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

// Runs the block as a coroutine on the UI thread.
fun launchAsync(block:suspend CoroutineScope.()->Unit): Job{
    // The block runs on the main thread, so any blocking work inside it freezes the UI.
    return launch(UI){
        block()
    }
}
