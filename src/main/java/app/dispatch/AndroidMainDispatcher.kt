package app.dispatch

import kotlinx.coroutines.MainCoroutineDispatcher

// Base of the main-thread dispatchers; its implementations live in this package.
sealed class AndroidMainDispatcher : MainCoroutineDispatcher()
