/*
 * Wraps leaving a room in Compose state that the details screen observes.
 */
package io.element.android.features.leaveroom.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.element.android.libraries.matrix.api.room.MatrixRoom

/** Leaves the room; once it has, [hasLeft] tells the screen to close. */
class LeaveRoomState(private val room: MatrixRoom) {
    var hasLeft by mutableStateOf(false)
        private set

    /**
     * A failure leaves hasLeft false and is returned for the caller to report.
     */
    suspend fun leave(): Result<Unit> = room.leave().onSuccess { hasLeft = true }
}
