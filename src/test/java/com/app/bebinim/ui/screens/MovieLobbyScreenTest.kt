package com.app.bebinim.ui.screens

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.app.bebinim.*
import com.app.bebinim.stubs.BackendStandIn
import com.app.bebinim.viewmodel.LobbyViewModel
import org.junit.Assert.*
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
    private val sub = "http://localhost:1/fa.srt"

    /** The player the screen gave its PlayerView. */
    private fun player(): Player {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return rule.runOnIdle { find(rule.activity.window.decorView)!!.player!! }
    }

    private fun uri() = rule.runOnIdle { player().currentMediaItem?.localConfiguration?.uri?.toString() }

    private fun home() = rule.waitForText("کد لابی")
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    private fun desc(d: String) = rule.onNodeWithContentDescription(d)
    private fun load(link: String) = rule.onNodeWithText("لینک ویدیو").performTextInput(link).also { desc("بارگذاری").performClick() }
    private fun lobbyWithGuest(): LobbyViewModel = guestIn(rule.openLobby("movie")).also { rule.waitForText("کاربران (2)") }
    private fun guestName(g: LobbyViewModel) = g.users.value.first { !it.isHost }.username

    /** Double taps the video beside the subtitle button. */
    private fun doubleTapVideo() {
        val button = desc("زیرنویس").fetchSemanticsNode().boundsInRoot
        rule.onRoot().performTouchInput { doubleClick(Offset(button.left - 60f, button.bottom + 20f)) }
    }

    private fun fullscreen() = rule.onAllNodes(hasContentDescription("Exit Fullscreen")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun connectListsTheMembersWithTheHostMarked() {
        val guest = lobbyWithGuest()
        click("کاربران (2)")
        rule.waitForText("${rule.lobbyViewModel().users.value.first { it.isHost }.username} (میزبان)")
        rule.onNodeWithText(guestName(guest)).assertExists()
    }

    @Test
    fun loadingALinkPlaysItHereAndReachesTheGuest() {
        val guest = lobbyWithGuest()
        load(url)
        rule.waitFor { uri() == url && guest.currentVideoUrl.value == url }
    }

    @Test
    fun sharedModeReachesTheGuestAndAPickedFilePlays() {
        val guest = lobbyWithGuest()
        desc("حالت پخش").performClick()
        click("فایل اشتراکی")
        rule.waitFor { guest.receivedPlaybackMode.value == "shared" }
        click("انتخاب فایل")
        val activity = shadowOf(rule.activity)
        val file = Uri.parse("file:///sdcard/Movies/holiday.mp4")
        rule.runOnIdle { activity.receiveResult(activity.nextStartedActivityForResult.intent, -1, Intent().setData(file)) }
        rule.waitForText("پخش همزمان با سایرین: holiday.mp4")
        assertEquals(file.toString(), uri())
    }

    @Test
    fun playPauseAndSeekSyncBothWaysAndTheScrimCountsReady() {
        val guest = lobbyWithGuest()
        guest.sendVideoLink(url)
        rule.waitFor { uri() == url }
        rule.waitForText("در انتظار بقیه کاربران... (0/2 آماده)")
        guest.markReady()
        rule.waitForText("در انتظار بقیه کاربران... (1/2 آماده)")
        rule.runOnIdle { player().play() }
        rule.waitFor { guest.remoteVideoState.value?.isPlaying == true }
        rule.runOnIdle { player().seekTo(30_000) }
        rule.waitFor { guest.remoteVideoState.value?.position == 30.0 }
        guest.updateVideoState(12f, false)
        rule.waitFor { !player().playWhenReady && player().currentPosition == 12_000L }
        guest.seekVideo(45.0)
        rule.waitFor { player().currentPosition == 45_000L }
        // All ready (this player never gets READY here, so it reports by hand): only loading is left.
        rule.lobbyViewModel().markReady()
        rule.waitForText("در حال بارگذاری...")
    }

    @Test
    fun doubleTapShowsFullscreenControlsAndExitHidesThem() {
        rule.openLobby("movie")
        doubleTapVideo()
        desc("Exit Fullscreen").performClick()
        rule.waitFor { !fullscreen() }
    }

    @Test
    fun subtitleReachesTheGuestAndReloadsAtThePosition() {
        val guest = lobbyWithGuest()
        rule.runOnIdle { rule.lobbyViewModel().updateVideoUrl(url) }
        rule.waitFor { uri() == url }
        rule.runOnIdle { player().seekTo(20_000) }
        desc("زیرنویس").performClick()
        rule.onNodeWithText("لینک زیرنویس (srt/vtt)").performTextInput(sub)
        click("اعمال")
        rule.waitFor { guest.subtitleInfo.value?.url == sub }
        rule.runOnIdle {
            val track = player().currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
            assertEquals(sub to "application/x-subrip", track.uri.toString() to track.mimeType)
            assertEquals(20_000L, player().currentPosition)
        }
    }

    @Test
    fun chatMessagesShowForBothMembersWithTheirSender() {
        val guest = lobbyWithGuest()
        click("چت")
        rule.onNodeWithText("پیام").performTextInput("سلام")
        desc("ارسال").performClick()
        rule.waitFor { guest.chatMessages.value.any { it.message == "سلام" && it.senderId == guest.users.value.single { u -> u.isHost }.id } }
        guest.sendChatMessage("درود")
        rule.waitForText("درود")
        rule.onNodeWithText(guestName(guest)).assertExists()
    }

    @Test
    fun inviteCopiesTheCodeClosesTheDialogAndShowsTheSnackbar() {
        val code = rule.openLobby("movie")
        click("دعوت")
        click("کپی کد")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        rule.waitForText("کد کپی شد!")
        gone("کپی کد")
    }

    @Test
    fun micShowsItsToastAndHelpOpensItsDialog() {
        rule.openLobby("movie")
        click("میکروفون")
        rule.runOnIdle { assertEquals("این قابلیت در آپدیت بعدی فعال می\u200cشود", ShadowToast.getTextOfLatestToast()) }
        click("راهنما")
        click("متوجه شدم")
        gone("متوجه شدم")
    }

    @Test
    fun exitLeavesTheLobbyForTheOthersAndReturnsHome() {
        val guest = lobbyWithGuest()
        click("خروج")
        rule.waitFor { guest.users.value.size == 1 }
        home()
        assertNull(rule.lobbyViewModel().lobbyCode.value)
    }

    @Test
    fun closeAsksFirstThenClosesTheLobbyForEveryone() {
        val guest = lobbyWithGuest()
        click("بستن لابی")
        click("انصراف")
        gone("بستن لابی؟")
        click("بستن لابی")
        click("بله، ببند")
        rule.waitFor { guest.lobbyClosed.value }
        home()
    }

    // ---- rules ----

    @Test
    fun aRemoteStateIsAppliedWithoutEchoAndBlankLinksAreIgnored() {
        val guest = lobbyWithGuest()
        load("   ")
        guest.updateVideoState(5f, true)
        rule.waitFor { player().playWhenReady }
        Thread.sleep(300).also { rule.waitForIdle() }
        assertNull(guest.remoteVideoState.value)
        assertNull(guest.currentVideoUrl.value)
    }

    @Test
    fun aGuestHasNoCloseButtonAndIsSentHomeWhenTheHostCloses() {
        val host = LobbyViewModel()
        host.authToken = uniqueName("owner").let { BackendStandIn.registerAndLogin("$it@test.local", it, "secret12") }
        host.createLobby("movie")
        rule.waitFor { host.lobbyCode.value != null }
        host.connect()
        uniqueName("member").let { rule.logIn("$it@test.local", it) }
        rule.onNodeWithText("کد لابی").performTextInput(host.lobbyCode.value!!)
        desc("Join").performClick()
        rule.waitForText("کاربران (2)")
        gone("بستن لابی")
        desc("بارگذاری").assertIsNotEnabled()
        host.closeLobby()
        home()
        assertEquals("لابی توسط میزبان بسته شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backLeavesFullscreenThenClosesTheChatThenExits() {
        rule.openLobby("movie")
        val back = { rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        doubleTapVideo()
        rule.waitFor { fullscreen() }
        back()
        rule.waitFor { !fullscreen() }
        click("چت")
        back()
        gone("چت لابی")
        back()
        home()
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun inLandscapeTheFloatingButtonOpensTheSideChat() {
        rule.openLobby("movie")
        // It sits below the video, off a landscape screen, so it is clicked by its action.
        desc("باز کردن چت").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("چت لابی")
    }
}
