/*
 * Renders the registration card: four text fields bound to state objects owned by the caller, a
 * password-mismatch hint, a strength indicator, a submit button and an error area. Each keystroke
 * writes straight into the caller's MutableState, and reading those values and authState inside
 * invoke makes the card recompose when they change. isFormValid and passwordMismatch are plain
 * Booleans fixed when the instance is built, so the caller has to construct a new instance to show
 * fresh validation. Submission goes through authViewModel.register from either the keyboard Done
 * action or the button, and authState then drives the disabled, loading and error visuals.
 */
package com.app.bebinim.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.viewmodel.AuthState
import com.app.bebinim.viewmodel.AuthViewModel

/** Card with the registration form fields, the submit button and the error message. */
internal class RegisterScreenContent(
    private val focusManager: FocusManager,
    private val isFormValid: Boolean,
    private val authViewModel: AuthViewModel,
    private val passwordMismatch: Boolean,
    private val emailState: MutableState<String>,
    private val authState: State<AuthState>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val passwordVisibleState: MutableState<Boolean>,
    private val confirmPasswordState: MutableState<String>,
    private val confirmPasswordVisibleState: MutableState<Boolean>
) {
    /**
     * Because invoke is an operator, a caller builds the card with the current state and then
     * draws it as content().
     */
    @Composable
    operator fun invoke() {
        // The modifiers apply in order: the shadow comes first with clip = false so it spreads
        // past the bounds, then the gradient fill, then the 1 dp gradient border. All three use
        // the same 28 dp corner shape so their edges line up.
        val cardModifier = Modifier.fillMaxWidth()
            .shadow(elevation = 40.dp, shape = RoundedCornerShape(28.dp), clip = false, ambientColor = Color(0xFF8B5CF6).copy(alpha = 0.06f), spotColor = Color.Black.copy(alpha = 0.4f)).background(
                Brush.verticalGradient(
                    listOf(darkNavyBackground.copy(alpha = 0.85f), Color(0xFF0C1425).copy(alpha = 0.95f))
                ), RoundedCornerShape(28.dp)
            ).border(1.dp, Brush.linearGradient(
                listOf(
                    DarkCardBackground.copy(alpha = 0.8f), Color(0xFF8B5CF6).copy(alpha = 0.15f), DarkCardBackground.copy(alpha = 0.4f)
                )
            ), RoundedCornerShape(28.dp))
        // Padding comes after the card modifier, so the 24 dp inset sits inside the border and
        // background rather than around them.
        Box(
            modifier = cardModifier.padding(24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Next moves focus down to the following field, so the visual order of the fields
                // is also the keyboard order. Only the last field uses Done.
                // Every field is disabled while a request is Loading, so the submitted values
                // cannot be edited mid-request.
                val notLoading = authState.value !is AuthState.Loading
                // The email field asks for the email keyboard, and its Next action moves focus to
                // the username field directly below it.
                ModernTextField(
                    value = emailState.value,
                    onValueChange = { emailState.value = it },
                    label = "ایمیل",
                    leadingIcon = Icons.Outlined.Email,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                    onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                    enabled = notLoading
                )
                Spacer(modifier = Modifier.height(14.dp))
                // The username field uses the default keyboard type and, like the email field,
                // passes focus downward on Next.
                ModernTextField(
                    value = usernameState.value,
                    onValueChange = { usernameState.value = it },
                    label = "نام کاربری",
                    leadingIcon = Icons.Outlined.Person,
                    imeAction = ImeAction.Next,
                    onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                    enabled = notLoading
                )
                Spacer(modifier = Modifier.height(14.dp))
                // Toggling visibility flips only passwordVisibleState, so the password and confirm
                // fields show or hide their text independently.
                ModernTextField(
                    value = passwordState.value,
                    onValueChange = { passwordState.value = it },
                    label = "رمز عبور (حداقل ۶ کاراکتر)",
                    leadingIcon = Icons.Outlined.Lock,
                    imeAction = ImeAction.Next,
                    onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
                    isPassword = true,
                    passwordVisible = passwordVisibleState.value,
                    onTogglePassword = { passwordVisibleState.value = !passwordVisibleState.value },
                    enabled = notLoading
                )
                Spacer(modifier = Modifier.height(14.dp))
                // The confirm field is the only one marked as an error, driven by
                // passwordMismatch. Its Done action both hides the keyboard and may submit.
                ModernTextField(
                    value = confirmPasswordState.value,
                    onValueChange = { confirmPasswordState.value = it },
                    label = "تایید رمز عبور",
                    leadingIcon = Icons.Outlined.Shield,
                    imeAction = ImeAction.Done,
                    onImeAction = {
                        focusManager.clearFocus()
                        if (isFormValid) {
                            // Focus is cleared before the check, so the keyboard closes whether or
                            // not the form is valid. The register call is guarded by isFormValid
                            // as captured at construction.
                            authViewModel.register("", emailState.value, usernameState.value, passwordState.value)
                        }
                    },
                    isPassword = true,
                    passwordVisible = confirmPasswordVisibleState.value,
                    onTogglePassword = { confirmPasswordVisibleState.value = !confirmPasswordVisibleState.value },
                    isError = passwordMismatch,
                    enabled = notLoading
                )
                // The mismatch message appears under the confirm field whenever passwordMismatch
                // is true, using the same fade-and-expand animation as the other conditional
                // sections.
                AnimatedVisibility(
                    visible = passwordMismatch,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    passwordMismatchMessage()
                }
                // The strength section shows as soon as the password has at least one character.
                // For example, typing "a" reveals it and clearing the field hides it again.
                AnimatedVisibility(
                    visible = passwordState.value.length > 0,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    // passwordStrengthContent receives the state object itself rather than its
                    // current string, and its result is called with the AnimatedVisibility scope.
                    passwordStrengthContent(passwordState)(this)
                }
                // 24 dp separates the button from the optional sections above, compared with 14 dp
                // between fields.
                Spacer(modifier = Modifier.height(24.dp))
                // The click handler only re-checks that the two passwords match. The rest of the
                // validation comes from enabled, which blocks clicks unless isFormValid is true
                // and no request is Loading. The gradient and glow are added only in that enabled
                // case: the container stays transparent so the gradient shows through, and when
                // disabled the container falls back to DarkCardBackground with no shadow.
                Button(
                    onClick = {
                        if (passwordState.value == confirmPasswordState.value) {
                            // This uses the same register call and argument order as the Done
                            // action, so both submit paths send email, username and password the
                            // same way.
                            authViewModel.register("", emailState.value, usernameState.value, passwordState.value)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp).then(
                        if (isFormValid && notLoading) Modifier.shadow(elevation = 16.dp, shape = RoundedCornerShape(16.dp), clip = false, ambientColor = CyanAccent.copy(alpha = 0.4f), spotColor = CyanAccent.copy(alpha = 0.4f)).background(
                            Brush.horizontalGradient(listOf(CyanAccent, Color(0xFF3B82F6))), RoundedCornerShape(16.dp)) else Modifier),
                    enabled = notLoading && isFormValid,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        disabledContainerColor = DarkCardBackground
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // The button's body is handed to submitContent together with authState,
                    // isFormValid and the button's RowScope.
                    submitContent(authState, isFormValid, this)
                }
                AnimatedVisibility(
                    visible = authState.value is AuthState.Error,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    // The error section shows only while authState is Error, and collapses again
                    // once the state moves to Loading or any other value.
                    errorContent(authState, this)
                }
            }
        }
    }
}
