/*
 * Drives the chat's add-media flow against the test backend. Each test opens a chat through
 * openChat and answers the system picker through pick with a hand-built result Intent. It then
 * checks what reached backend.messages and backend.uploads. Several images come back as ClipData,
 * while a video comes back as the Intent's single data Uri. groupId is set by openChat and must be
 * set before the message filters use it.
 */
package com.calrodor.qun

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J8 images and J9 video: picked files handed back as a picker would, sent, then opened. */
class ChatMediaTest : AppTest() {
    /**
     * Set by openChat and read by every test's message filters.
     */
    private var groupId = 0

    private fun openChat(name: String) {
        signIn()
        val (owner, _) = otherUser()
        groupId = createGroup(owner, name)
        // Gives the chat a known line to wait for, which shows the chat screen has loaded.
        send(owner, groupId, "欢迎")
        launch()
        click(name)
        waitFor("欢迎")
    }

    /**
     * Writes the bytes into the app's cache directory and returns the File, so Uri.fromFile can
     * point a picker result at it.
     */
    private fun file(name: String, bytes: ByteArray) =
        File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name).apply { writeBytes(bytes) }

    /** Opens the add-media dialog, picks the kind, and answers the picker with the given result. */
    private fun pick(kind: String, result: Intent) {
        click2("添加图片/视频")
        click(kind)
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Takes the Intent the dialog started for a result; the assertion fails the test if it
            // is not a GET_CONTENT picker.
            val started = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            // Hands the result back as a user's pick would, which starts the upload and send.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
        }
    }

    @Test fun twoImagesAreSentAsOneMessageAndOpenInTheViewer() {
        openChat("晒图群")
        val first = file("a.jpg", ByteArray(300) { 1 })
        val second = file("b.jpg", ByteArray(400) { 2 })
        pick("图片", Intent().apply {
            // Two ClipData items stand for a multi-select: newRawUri holds the first, addItem adds
            // the second.
            clipData = ClipData.newRawUri("", Uri.fromFile(first)).apply { addItem(ClipData.Item(Uri.fromFile(second))) }
        })
        waitUntil { backend.messages.any { it.group_id == groupId && it.type == "image" } }
        val msg = backend.messages.first { it.group_id == groupId && it.type == "image" }
        assertEquals(2, msg.image_urls.size)
        // Upload keys are paths, so removePrefix strips backend.baseUrl from each message URL, and
        // the bytes must match the picked files in order.
        assertArrayEquals(first.readBytes(), backend.uploads[msg.image_urls[0].removePrefix(backend.baseUrl)]!!.bytes)
        assertArrayEquals(second.readBytes(), backend.uploads[msg.image_urls[1].removePrefix(backend.baseUrl)]!!.bytes)
        click2("图片2")
        waitFor("2/2")
        click("关闭")
    }

    @Test fun videoIsSentAndPlaysItsUrl() {
        openChat("视频群")
        val video = file("v.mp4", ByteArray(2000) { it.toByte() })
        pick("视频", Intent().setData(Uri.fromFile(video)))
        waitUntil { backend.messages.any { it.group_id == groupId && it.type == "video" } }
        val url = backend.messages.first { it.group_id == groupId && it.type == "video" }.video_url
        assertArrayEquals(video.readBytes(), backend.uploads[url.removePrefix(backend.baseUrl)]!!.bytes)
        click2("播放视频")
        click2("视频播放器")
        // The backend counting at least one download of the video's path shows that the player
        // fetched it.
        waitUntil { (backend.downloads[url.removePrefix(backend.baseUrl)] ?: 0) > 0 }
    }

    @Test fun failedUploadSendsNoMessage() {
        openChat("空图群")
        // A zero-byte file is refused before any message is sent, with a toast naming the reason.
        pick("图片", Intent().setData(Uri.fromFile(file("empty.jpg", ByteArray(0)))))
        waitForToast("文件为空")
        assertEquals(0, backend.messages.count { it.group_id == groupId && it.type == "image" })
    }
}
