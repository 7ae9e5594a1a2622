/*
 * Draws the login card as a callable object whose invoke() runs inside a composition: a heading,
 * email and password fields, a link that opens a web page, a submit button and an animated error
 * area. All form state lives in MutableState and State objects handed in by the caller, so the
 * class holds none of its own. Typing writes straight into those states, and the reads of them in
 * invoke() make it recompose. The auth state drives the controls: while it is Loading the fields
 * and the button are disabled, and the error block shows only while it is Error. A login goes
 * through authViewModel.login, either from the button or from the Done key on the password field,
 * and both read the current email and password when they fire.
 */
package com.app.bebinim.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.AuthState
import com.app.bebinim.viewmodel.AuthViewModel

/**
 * Card content for the login tab.
 */
@Suppress("NestedBlockDepth")
internal class LoginScreenContent(
    private val focusManager: FocusManager,
    private val authViewModel: AuthViewModel,
    private val emailState: MutableState<String>,
    private val authState: State<AuthState>,
    private val passwordState: MutableState<String>,
    private val passwordVisibleState: MutableState<Boolean>,
    private val context: Context,
) {
    @Suppress("CyclomaticComplexity", "LongMethod")
    @Composable
    operator fun invoke() {
        // The colours are local to each call. Three come from the theme, two are literal ARGB
        // values, and the rest are plain white.
        val accentPrimary = CyanAccent
        val accentSecondary = Color(0xFF3B82F6)
        val borderColor = DarkCardBackground
        val gradientStart = darkNavyBackground
        val gradientEnd = Color(0xFF0C1425)
        val textPrimary = Color.White
        val textSecondary = Color(0xFF64748B)

        // One shape object is used for the shadow, the background and the border, so their
        // outlines line up. Changing the radius here keeps all three matched.
        val loginCardShape = RoundedCornerShape(28.dp)

        // ── Login Card ────────────────────────────────────────────────────────
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 40.dp,
                        shape = loginCardShape,
                        ambientColor = accentPrimary.copy(alpha = 0.08f),
                        spotColor = Color.Black.copy(alpha = 0.4f),
                    ).background(
                        Brush.verticalGradient(
                            listOf(
                                gradientStart.copy(alpha = 0.85f),
                                gradientEnd.copy(alpha = 0.95f),
                            ),
                        ),
                        shape = loginCardShape,
                    ).border(1.dp, Brush.linearGradient(listOf(borderColor.copy(alpha = 0.8f), accentPrimary.copy(alpha = 0.15f), borderColor.copy(alpha = 0.4f))), loginCardShape)
                    .padding(28.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Stacks the children from top to bottom. The fixed-height Spacers between them set
            // every vertical gap, so the spacing is changed there rather than through Arrangement.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Title
                Text(
                    text = "ورود به حساب",
                    color = textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = iranSansFamily,
                )
                // Small gap that keeps the subtitle visually tied to the title.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "خوش برگشتید! وارد حسابتان شوید",
                    color = textSecondary,
                    fontSize = 13.sp,
                    fontFamily = iranSansFamily,
                )

                // Larger gap that separates the heading block from the form.
                Spacer(modifier = Modifier.height(28.dp))

                // Email field
                // The lambda is remembered without keys, so ModernTextField gets the same
                // reference on every recomposition. Writing to emailState is what triggers
                // recomposition with the new text.
                val setEmail: (String) -> Unit = remember { { s: String -> emailState.value = s } }
                // Keyed on focusManager, so a new FocusManager passed to the class produces a new
                // lambda. The trailing Unit makes the lambda's type () -> Unit, because moveFocus
                // returns a Boolean.
                val onEmailNext =
                    remember(focusManager) {
                        {
                            // Sends focus to the next focusable element below, which in this
                            // column is the password field.
                            focusManager.moveFocus(FocusDirection.Down)
                            Unit
                        }
                    }
                // Disabled while the state is Loading, so the email cannot be edited after a
                // request has been sent.
                ModernTextField(
                    value = emailState.value,
                    onValueChange = setEmail,
                    label = "ایمیل",
                    leadingIcon = Icons.Outlined.Email,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                    onImeAction = onEmailNext,
                    enabled = authState.value !is AuthState.Loading,
                )

                // Gap between the two input fields.
                Spacer(modifier = Modifier.height(16.dp))

                // Password field
                val setPassword: (String) -> Unit = remember { { s: String -> passwordState.value = s } }
                // Both fields are read through their State objects when Done is pressed, so the
                // remembered lambda always submits the current text, even though it is rebuilt
                // only when focusManager or authViewModel changes.
                val onPasswordDone =
                    remember(focusManager, authViewModel) {
                        {
                            // Focus is cleared on every Done press, even when the login below is
                            // skipped.
                            focusManager.clearFocus()
                            // Uses the same rule as formFilled, which gates the button, so the
                            // Done key cannot submit what the disabled button would refuse. The
                            // check is isNotEmpty, so a value made only of spaces, such as " ",
                            // still counts as filled.
                            if (emailState.value.isNotEmpty() && passwordState.value.isNotEmpty()) {
                                authViewModel.login(emailState.value, passwordState.value)
                            }
                        }
                    }
                // Flips the shared boolean. ModernTextField reads passwordVisibleState.value, so
                // each flip recomposes it with the new visibility.
                val onTogglePasswordVisible =
                    remember {
                        { passwordVisibleState.value = !passwordVisibleState.value }
                    }
                // Gets the same Loading-based enabled flag as the email field, so both fields lock
                // and unlock together.
                ModernTextField(
                    value = passwordState.value,
                    onValueChange = setPassword,
                    label = "رمز عبور",
                    leadingIcon = Icons.Outlined.Lock,
                    isPassword = true,
                    passwordVisible = passwordVisibleState.value,
                    onTogglePassword = onTogglePasswordVisible,
                    imeAction = ImeAction.Done,
                    onImeAction = onPasswordDone,
                    enabled = authState.value !is AuthState.Loading,
                )

                // Short gap so the reset link sits close under the password field.
                Spacer(modifier = Modifier.height(12.dp))

                // Forgot password link
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keyed on context, so a new Context gives a new lambda. The lambda starts a
                    // generic ACTION_VIEW intent for a fixed web address, which leaves the choice
                    // of handler to the system.
                    val onForgotPassword =
                        remember(context) {
                            {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/auth/password/reset")),
                                )
                            }
                        }
                    // Zero horizontal padding lines the link text up with the start edge of the
                    // row, which the Row anchors with Arrangement.Start.
                    TextButton(
                        onClick = onForgotPassword,
                        contentPadding =
                            PaddingValues(
                                horizontal = 0.dp,
                                vertical = 2.dp,
                            ),
                    ) {
                        // The link text takes the accent colour so it reads as tappable against
                        // the secondary-coloured subtitle.
                        Text(
                            text = "رمز عبور را فراموش کردید؟",
                            color = accentPrimary,
                            fontSize = 11.sp,
                            fontFamily = iranSansFamily,
                        )
                    }
                }

                // Gap that separates the form from the submit button.
                Spacer(modifier = Modifier.height(24.dp))

                // Login Button
                val formFilled = emailState.value.isNotEmpty() && passwordState.value.isNotEmpty()
                val isNotLoading = authState.value !is AuthState.Loading
                // formFilled and isNotLoading are worked out again on every recomposition from the
                // state reads above. Typing or an auth change therefore re-evaluates both the
                // enabled flag and the styling.
                Button(
                    onClick =
                        remember(authViewModel) {
                            {
                                // Reads the states when the click happens, so the current text is
                                // sent even though the lambda is only rebuilt when authViewModel
                                // changes. There is no empty check here because enabled already
                                // requires formFilled.
                                authViewModel.login(
                                    emailState.value,
                                    passwordState.value,
                                )
                            }
                        },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .then(
                                if (formFilled && isNotLoading) {
                                    // The glow and the gradient are drawn only when the button is
                                    // enabled. containerColor is Transparent so the gradient from
                                    // this modifier shows through the button.
                                    Modifier
                                        .shadow(
                                            16.dp,
                                            RoundedCornerShape(16.dp),
                                            spotColor = accentPrimary.copy(alpha = 0.4f),
                                            ambientColor = accentPrimary.copy(alpha = 0.4f),
                                        ).background(
                                            Brush.horizontalGradient(listOf(accentPrimary, accentSecondary)),
                                            RoundedCornerShape(16.dp),
                                        )
                                } else {
                                    // The plain Modifier is used when the form is incomplete or
                                    // loading. For example, with an email typed but an empty
                                    // password, formFilled is false, and the button shows
                                    // disabledContainerColor (borderColor) with no shadow.
                                    Modifier
                                },
                            ),
                    enabled = isNotLoading && formFilled,
                    shape = RoundedCornerShape(16.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = borderColor,
                        ),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // Gets the State object together with formFilled, so the label can change with
                    // the auth state inside the button's own content. The zero content padding
                    // lets that content span the full 56dp height.
                    LoginButtonContent(authState, formFilled)
                }

                // Error message
                AnimatedVisibility(
                    visible = authState.value is AuthState.Error,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    // Shown whenever the auth state is Error. When the state moves to anything
                    // else, it fades out and shrinks instead of vanishing at once.
                    LoginErrorContent(authState)
                }
            }
        }
    }
}
