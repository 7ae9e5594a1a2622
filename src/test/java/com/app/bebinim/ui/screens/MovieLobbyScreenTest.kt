package com.app.bebinim.ui.screens

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.app.bebinim.AppRule
import com.app.bebinim.MainActivity
import com.app.bebinim.guestIn
import com.app.bebinim.lobbyViewModel
import com.app.bebinim.logIn
import com.app.bebinim.openLobby
import com.app.bebinim.stubs.BackendStandIn
import com.app.bebinim.uniqueName
import com.app.bebinim.viewmodel.LobbyViewModel
import com.app.bebinim.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The movie lobby from MainActivity: the app is one member, a second LobbyViewModel the other. */
@RunWith(RobolectricTestRunner::class)
class MovieLobbyScreenTest {
    @get:Rule
    val rule: AppRule = createAndroidComposeRule<MainActivity>().also { BackendStandIn.start() }

    private val url = "http://localhost:1/movie.mp4"

    /** The player the screen hands to its PlayerView. */
    private fun player(): Player {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return rule.runOnIdle { find(rule.activity.window.decorView)!!.player!! }
    }

    private fun uri() = rule.runOnIdle { player().currentMediaItem?.localConfiguration?.uri?.toString() }
    /** Waits, idling compose and the main looper (the player's and Retrofit's callbacks run there). */
    private fun until(condition: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); condition() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun lobbyWithGuest(): LobbyViewModel = guestIn(rule.openLobby("movie")).also { rule.waitForText("کاربران (2)") }

    @Test
    fun connectListsTheMembersWithTheHostMarked() {
        val guest = lobbyWithGuest()
        click("کاربران (2)")
        rule.waitForText("${rule.lobbyViewModel().users.value.first { it.isHost }.username} (میزبان)")
        rule.onNodeWithText(guest.users.value.first { !it.isHost }.username).assertExists()
    }

    @Test
    fun loadingALinkPlaysItHereAndReachesTheGuest() {
        val guest = lobbyWithGuest()
        rule.onNodeWithText("لینک ویدیو").performTextInput(url)
        rule.onNodeWithContentDescription("بارگذاری").performClick()
        until { uri() == url && guest.currentVideoUrl.value == url }
    }

    @Test
    fun sharedModeReachesTheGuestAndAPickedFilePlaysWithItsName() {
        val guest = lobbyWithGuest()
        rule.onNodeWithContentDescription("حالت پخش").performClick()
        click("فایل اشتراکی")
        until { guest.receivedPlaybackMode.value == "shared" }
        click("انتخاب فایل")
        val activity = shadowOf(rule.activity)
        val file = Uri.parse("file:///sdcard/Movies/holiday.mp4")
        rule.runOnIdle { activity.receiveResult(activity.nextStartedActivityForResult.intent, -1, Intent().setData(file)) }
        rule.waitForText("پخش همزمان با سایرین: holiday.mp4")
        assertEquals(file.toString(), uri())
    }

    @Test
    fun playPauseAndSeekSyncBothWaysAndTheScrimCountsReadyMembers() {
        val guest = lobbyWithGuest()
        guest.sendVideoLink(url)
        until { uri() == url }
        rule.waitForText("در انتظار بقیه کاربران... (0/2 آماده)")
        guest.markReady()
        rule.waitForText("در انتظار بقیه کاربران... (1/2 آماده)")
        rule.runOnIdle { player().play() }
        until { guest.remoteVideoState.value?.isPlaying == true }
        rule.runOnIdle { player().seekTo(30_000) }
        until { guest.remoteVideoState.value?.position == 30.0 }
        guest.updateVideoState(12f, false)
        until { !player().playWhenReady && player().currentPosition == 12_000L }
        guest.seekVideo(45.0)
        until { player().currentPosition == 45_000L }
    }

    /** Double taps the video beside the subtitle button (the PlayerView has no semantics node). */
    private fun doubleTapVideo() {
        val button = rule.onNodeWithContentDescription("زیرنویس").fetchSemanticsNode().boundsInRoot
        rule.onRoot().performTouchInput { doubleClick(Offset(button.left - 60f, button.bottom + 20f)) }
    }

    private fun fullscreenControlsShown() =
        rule.onAllNodes(hasContentDescription("Exit Fullscreen")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun doubleTapOnTheVideoShowsTheFullscreenControlsAndExitHidesThem() {
        rule.openLobby("movie")
        doubleTapVideo()
        rule.onNodeWithContentDescription("Exit Fullscreen").performClick()
        until { !fullscreenControlsShown() }
    }

    @Test
    fun subtitleReachesTheGuestAndReloadsThePlayerAtItsPosition() {
        val guest = lobbyWithGuest()
        rule.runOnIdle { rule.lobbyViewModel().updateVideoUrl(url) }
        until { uri() == url }
        rule.runOnIdle { player().seekTo(20_000) }
        rule.onNodeWithContentDescription("زیرنویس").performClick()
        rule.onNodeWithText("لینک زیرنویس (srt/vtt)").performTextInput("http://localhost:1/fa.srt")
        click("اعمال")
        until { guest.subtitleInfo.value?.url == "http://localhost:1/fa.srt" }
        rule.runOnIdle {
            val sub = player().currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
            assertEquals("http://localhost:1/fa.srt" to "application/x-subrip", sub.uri.toString() to sub.mimeType)
            assertEquals(20_000L, player().currentPosition)
        }
    }

    @Test
    fun chatMessagesShowForBothMembersWithTheirSender() {
        val guest = lobbyWithGuest()
        click("چت")
        rule.onNodeWithText("پیام").performTextInput("سلام")
        rule.onNodeWithContentDescription("ارسال").performClick()
        until { guest.chatMessages.value.any { it.message == "سلام" && it.senderId == rule.lobbyViewModel().myUserId.value } }
        guest.sendChatMessage("درود")
        rule.waitForText("درود")
        rule.onNodeWithText(guest.users.value.first { !it.isHost }.username).assertExists()
    }

    @Test
    fun inviteCopiesTheCodeClosesTheDialogAndShowsTheSnackbar() {
        val code = rule.openLobby("movie")
        click("دعوت")
        click("کپی کد")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        rule.waitForText("کد کپی شد!")
        rule.onNodeWithText("کپی کد").assertDoesNotExist()
    }

    @Test
    fun micAndHelpButtons() {
        rule.openLobby("movie")
        click("میکروفون")
        rule.runOnIdle { assertEquals("این قابلیت در آپدیت بعدی فعال می\u200cشود", ShadowToast.getTextOfLatestToast()) }
        click("راهنما")
        click("متوجه شدم")
        rule.onNodeWithText("متوجه شدم").assertDoesNotExist()
    }

    @Test
    fun exitLeavesTheLobbyForTheOthersAndReturnsHome() {
        val guest = lobbyWithGuest()
        click("خروج")
        until { guest.users.value.size == 1 }
        rule.waitForText("کد لابی")
        assertNull(uri())
    }

    @Test
    fun closeAsksFirstThenClosesTheLobbyForEveryone() {
        val guest = lobbyWithGuest()
        click("بستن لابی")
        click("انصراف")
        rule.onNodeWithText("بستن لابی؟").assertDoesNotExist()
        click("بستن لابی")
        click("بله، ببند")
        until { guest.lobbyClosed.value }
        rule.waitForText("کد لابی")
    }

    // ---- rules ----

    @Test
    fun aRemoteStateIsAppliedWithoutEchoAndBlankLinksAreIgnored() {
        val guest = lobbyWithGuest()
        rule.onNodeWithText("لینک ویدیو").performTextInput("   ")
        rule.onNodeWithContentDescription("بارگذاری").performClick()
        guest.updateVideoState(5f, true)
        until { player().playWhenReady }
        Thread.sleep(300)
        rule.waitForIdle()
        assertNull(guest.remoteVideoState.value)
        assertNull(guest.currentVideoUrl.value)
    }

    @Test
    fun onceEveryoneIsReadyTheScrimFallsBackToLoading() {
        val guest = lobbyWithGuest()
        guest.sendVideoLink(url)
        rule.waitForText("در انتظار بقیه کاربران... (0/2 آماده)")
        rule.lobbyViewModel().markReady()
        guest.markReady()
        rule.waitForText("در حال بارگذاری...")
    }

    @Test
    fun aGuestHasNoCloseButtonAndIsSentHomeWhenTheHostCloses() {
        val host = LobbyViewModel()
        host.authToken = uniqueName("owner").let { BackendStandIn.registerAndLogin("$it@test.local", it, "secret12") }
        host.createLobby("movie")
        until { host.lobbyCode.value != null }
        host.connect()
        val name = uniqueName("member")
        rule.logIn("$name@test.local", name)
        rule.onNodeWithText("کد لابی").performTextInput(host.lobbyCode.value!!)
        rule.onNodeWithContentDescription("Join").performClick()
        rule.waitForText("کاربران (2)")
        rule.onNodeWithText("بستن لابی").assertDoesNotExist()
        host.closeLobby()
        rule.waitForText("کد لابی")
        assertEquals("لابی توسط میزبان بسته شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backLeavesFullscreenThenClosesTheChatThenExits() {
        rule.openLobby("movie")
        val back = { rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        doubleTapVideo()
        until { fullscreenControlsShown() }
        back()
        until { !fullscreenControlsShown() }
        click("چت")
        back()
        rule.onNodeWithText("چت لابی").assertDoesNotExist()
        back()
        rule.waitForText("کد لابی")
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun inLandscapeTheFloatingButtonOpensTheSideChat() {
        rule.openLobby("movie")
        rule.onNodeWithContentDescription("باز کردن چت").performClick()
        rule.waitForText("چت لابی")
    }
}
