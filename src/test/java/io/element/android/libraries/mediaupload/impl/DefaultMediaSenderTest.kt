/*
 * Sends three files as view-once media through the app's media sender and checks, on
 * StandInServer, the uploaded names and the message events that result.
 */
package io.element.android.libraries.mediaupload.impl

import io.element.android.libraries.mediaupload.api.MediaUploadInfo
import io.element.android.x.BOB
import io.element.android.x.client
import io.element.android.x.createDM
import io.element.android.x.signedIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DefaultMediaSenderTest {
    @Test
    fun viewOnceMediaIsSentUnderTheNamePrefixedOnceAndAnyFileUnchanged() = runBlocking {
        val app = signedIn()
        val roomId = app.createDM(BOB)
        val sender = app.mediaSender(app.client, roomId)
        val dir = Files.createTempDirectory("media").toFile()
        val photo = dir.resolve("photo.jpg").apply { writeText("jpeg") }
        // This name already carries the prefix, and the expected list shows that it is not
        // prefixed a second time.
        val marked = dir.resolve("__CODEX_VIEWONCE_V1__clip.mp4").apply { writeText("mp4") }
        val document = dir.resolve("doc.pdf").apply { writeText("pdf") }

        sender.sendMedia(MediaUploadInfo.Image(photo), isViewOnce = true).getOrThrow()
        sender.sendMedia(MediaUploadInfo.Video(marked), isViewOnce = true).getOrThrow()
        // A plain file gets no prefix even with isViewOnce set.
        sender.sendMedia(MediaUploadInfo.AnyFile(document), isViewOnce = true).getOrThrow()

        val expected = listOf("__CODEX_VIEWONCE_V1__photo.jpg", "__CODEX_VIEWONCE_V1__clip.mp4", "doc.pdf")
        // uploads records the filename query of each upload in order, so this checks the names
        // exactly as the sender gave them.
        assertEquals(expected, StandInServer.uploads)
        // events is a LinkedHashMap, so the contents come out in send order and match the order of
        // expected.
        val messages = StandInServer.rooms.getValue(roomId.value).events.values.map { it.getJSONObject("content") }
        assertEquals(expected, messages.map { it.getString("body") })
        assertEquals(listOf("m.image", "m.video", "m.file"), messages.map { it.getString("msgtype") })
    }
}
