package com.app.bebinim.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.app.bebinim.AppRule
import com.app.bebinim.MainActivity
import com.app.bebinim.idleUntil
import com.app.bebinim.lobbyViewModel
import com.app.bebinim.logIn

import com.app.bebinim.openLobby
import com.app.bebinim.stubs.BackendStandIn
import com.app.bebinim.uniqueName
import com.app.bebinim.viewmodel.CreateLobbyState
import com.app.bebinim.viewmodel.LobbyViewModel
import com.app.bebinim.waitFor
import com.app.bebinim.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule: AppRule = createAndroidComposeRule<MainActivity>().also { BackendStandIn.start() }

    private fun AppRule.logInFresh() = uniqueName("home").let { logIn("$it@test.local", it) }

    private fun AppRule.joinWithCode(code: String) {
        onNodeWithText("کد لابی").performTextInput(code)
        onNodeWithContentDescription("Join").performClick()
    }

    @Test
    fun createMovieLobbyOpensTheMovieLobbyWithItsCode() {
        val code = rule.openLobby("movie")
        assertEquals(8, code.length)
        rule.waitFor { rule.onAllNodesWithContentDescription("حالت پخش").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun createMusicLobbyOpensTheMusicLobby() {
        val code = rule.openLobby("music")
        rule.waitForText("🎵 $code")
    }

    @Test
    fun joiningAnExistingCodeOpensThatLobbyByItsType() {
        val owner = LobbyViewModel()
        val name = uniqueName("owner")
        owner.authToken = BackendStandIn.registerAndLogin("$name@test.local", name, "secret12")
        owner.createLobby("music")
        idleUntil { owner.createLobbyState.value is CreateLobbyState.Success }
        val code = owner.lobbyCode.value!!
        rule.logInFresh()
        rule.joinWithCode(code)
        rule.waitForText("🎵 $code")
    }

    @Test
    fun unknownCodeShowsTheErrorAndStaysHome() {
        rule.logInFresh()
        rule.joinWithCode("ZZZZ9999")
        rule.waitFor { rule.lobbyViewModel().createLobbyState.value is CreateLobbyState.Error }
        val message = (rule.lobbyViewModel().createLobbyState.value as CreateLobbyState.Error).message
        rule.onNodeWithText(message).assertExists()
        rule.onNodeWithText("کد لابی").assertExists()
    }

    @Test
    fun joinIsEnabledOnlyAtEightCharactersAndTheFieldStopsThere() {
        rule.logInFresh()
        val join = rule.onNodeWithContentDescription("Join")
        rule.onNodeWithText("کد لابی").performTextInput("abc1234")
        join.assertIsNotEnabled()
        rule.onNodeWithText("ABC1234").performTextInput("5")
        join.assertIsEnabled()
        rule.onNodeWithText("ABC12345").performTextInput("6")
        rule.onNodeWithText("ABC12345").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class LobbyTypeCardsRulesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun loadingDisablesBothCards() {
        rule.activity.setContent {
            AnimatedVisibility(visible = true) {
                LobbyTypeCardsContent(LobbyViewModel(), mutableStateOf(CreateLobbyState.Loading), mutableStateOf("movie"))(this)
            }
        }
        rule.onNodeWithText("ساخت لابی فیلم").assertIsNotEnabled()
        rule.onNodeWithText("ساخت لابی موزیک").assertIsNotEnabled()
    }
}
