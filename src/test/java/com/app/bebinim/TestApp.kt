package com.app.bebinim

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.app.bebinim.stubs.BackendStandIn
import com.app.bebinim.viewmodel.LobbyViewModel
import org.robolectric.Shadows.shadowOf

/** Shared support for tests that drive the app from MainActivity against the backend stand-in. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Waits until [condition] holds, running the main looper each time: the view models' coroutines
 * resume there after their network calls, and the test itself holds the main thread.
 */
fun AppRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits until some node shows [text]. */
fun AppRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitFor(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Creates the account on the stand-in, logs in through the login screen and waits for home. */
fun AppRule.logIn(email: String, username: String, password: String = "secret12") {
    BackendStandIn.registerAndLogin(email, username, password)
    onNodeWithText("ایمیل").performTextInput(email)
    onNodeWithText("رمز عبور").performTextInput(password)
    onNodeWithText("ورود").performScrollTo().performClick()
    waitForText("کد لابی")
}

/** The activity's LobbyViewModel, the one the screens share. */
fun AppRule.lobbyViewModel(): LobbyViewModel = ViewModelProvider(activity)[LobbyViewModel::class.java]
