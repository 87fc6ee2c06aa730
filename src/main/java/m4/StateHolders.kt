package m4

import androidx.compose.runtime.mutableStateOf

// An item's watch progress (0..1) as shown on its card
class WatchingData {
    val progress = mutableStateOf(0f)
}

// Whether an event's reminder is set
class AlramData {
    val isAlarmSet = mutableStateOf(false)
}
