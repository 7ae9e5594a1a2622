/*
 * Drives the login and register screens from MainActivity under Robolectric, with BackendStandIn
 * started before each test. Fields and buttons are found by their visible labels, so the label
 * constants must match the screens exactly. Accounts get a uniqueName and are often created on the
 * backend first, so the UI meets an account that already exists. A success counts when the home
 * screen's text appears and the shared LobbyViewModel holds an authToken. Failures are checked
 * through the server's error text or the submit button's enabled state.
 */
package com.app.bebinim.ui.screens

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.app.bebinim.AppRule
import com.app.bebinim.MainActivity
import com.app.bebinim.lobbyViewModel
import com.app.bebinim.logIn
import com.app.bebinim.stubs.BackendStandIn
import com.app.bebinim.uniqueName
import com.app.bebinim.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Login and register screens driven from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule
    val rule: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * The register screen's password label differs from the login screen's, so it is kept apart
     * from the plain label used at login.
     */
    private val password = "رمز عبور (حداقل ۶ کاراکتر)"
    private val confirm = "تایید رمز عبور"
    /**
     * The error message text is itself looked up as a node to check whether it shows.
     */
    private val mismatch = "رمز عبور و تکرار آن یکسان نیستند"

    @Before
    fun startBackend() {
        BackendStandIn.start()
    }

    private fun field(label: String) = rule.onNodeWithText(label)
    /**
     * Scrolls the button into view before it is checked or clicked.
     */
    private fun button(text: String) = rule.onNodeWithText(text).performScrollTo()

    @Test
    fun logInLandsOnHomeWithToken() {
        // With both fields empty, login stays disabled.
        button("ورود").assertIsNotEnabled()
        val name = uniqueName("login")
        rule.logIn("$name@test.local", name)
        assertNotNull(rule.lobbyViewModel().authToken)
    }

    @Test
    fun registerLandsOnHome() {
        val name = uniqueName("reg")
        // The same label opens the register screen here and submits the form at the second click
        // below.
        button("ثبت نام").performClick()
        field("ایمیل").performTextInput("$name@test.local")
        field("نام کاربری").performTextInput(name)
        field(password).performTextInput("secret12")
        field(confirm).performTextInput("secret12")
        button("ثبت نام").performClick()
        rule.waitForText("کد لابی")
        assertNotNull(rule.lobbyViewModel().authToken)
    }

    @Test
    fun movesBetweenLoginAndRegister() {
        button("ثبت نام").performClick()
        field(confirm).assertExists()
        button("بازگشت به ورود").performClick()
        field("ورود به حساب").assertExists()
        field(confirm).assertDoesNotExist()
    }

    @Test
    fun loginNeedsBothFieldsAndShowsServerError() {
        val name = uniqueName("wrong")
        // The account exists, so the failure below comes only from the wrong password.
        BackendStandIn.registerAndLogin("$name@test.local", name, "secret12")
        field("ایمیل").performTextInput("$name@test.local")
        // An email alone does not enable login.
        button("ورود").assertIsNotEnabled()
        // Done on the password field submits too.
        field("رمز عبور").performTextInput("secret99")
        // The IME action on the password field sends the form without the button.
        field("رمز عبور").performImeAction()
        rule.waitForText("ایمیل یا رمز عبور اشتباه است")
    }

    @Test
    fun registerFormRules() {
        val name = uniqueName("used")
        BackendStandIn.registerAndLogin("$name@test.local", name, "secret12")
        button("ثبت نام").performClick()
        field("ایمیل").performTextInput("$name@test.local")
        field(password).performTextInput("secret12")
        field(confirm).performTextInput("secret12")
        // Email, password and confirmation are filled, but without a username the form stays
        // disabled.
        button("ثبت نام").assertIsNotEnabled() // username empty
        field("نام کاربری").performTextInput("other$name")
        button("ثبت نام").assertIsEnabled().performClick()
        // The new username is accepted, but the reused email makes the server reject the form and
        // show its message.
        rule.waitForText("این ایمیل قبلاً ثبت شده است")

        field(confirm).performTextReplacement("secret13")
        field(mismatch).assertExists()
        // A confirmation that differs shows the mismatch message and disables the button.
        button("ثبت نام").assertIsNotEnabled()

        field(password).performTextReplacement("abc")
        field(confirm).performTextReplacement("abc")
        field(mismatch).assertDoesNotExist()
        // Matching passwords remove the mismatch message, but "abc" still leaves the button
        // disabled.
        button("ثبت نام").assertIsNotEnabled()
    }

    @Test
    fun forgotPasswordOpensResetPage() {
        button("رمز عبور را فراموش کردید؟").performClick()
        // Robolectric's shadow returns the intent the activity started; the link must open with
        // ACTION_VIEW at the reset address checked below.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://accounts.example/auth/password/reset", intent.dataString)
    }
}
