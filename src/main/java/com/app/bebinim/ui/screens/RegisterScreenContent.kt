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
     * isFormValid and passwordMismatch are plain values fixed when this object is built, while the
     * MutableState fields are read inside invoke, so only the state reads cause recomposition
     * here. New validity results need a new instance.
     */
    @Composable
    operator fun invoke() {
        // Modifier order matters here: the shadow comes first so it is drawn behind the gradient,
        // and clip = false keeps it from being cut to the card bounds. The border comes after the
        // background so it is drawn on top.
        val cardModifier = Modifier.fillMaxWidth()
            .shadow(elevation = 40.dp, shape = RoundedCornerShape(28.dp), clip = false, ambientColor = Color(
                4287323382L
            ).copy(alpha = 0.06f), spotColor = Color(4278190080L).copy(alpha = 0.4f)).background(
                Brush.verticalGradient(
                    listOf(Color(4279179050L).copy(alpha = 0.85f), Color(
                        4278981669L
                    ).copy(alpha = 0.95f))
                ), RoundedCornerShape(28.dp)
            ).border(1.dp, Brush.linearGradient(
                listOf(
                    Color(
                        4280166715L
                    ).copy(alpha = 0.8f), Color(4287323382L).copy(alpha = 0.15f), Color(
                        4280166715L
                    ).copy(alpha = 0.4f)
                )
            ), RoundedCornerShape(28.dp))
        // Padding is added after the border, so the 24dp inset sits inside the card's outline
        // rather than around it.
        Box(
            modifier = cardModifier.padding(24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val currentEmail = emailState.value
                val onValueChange = { it: String -> emailState.value = it }
                val leadingIcon = Icons.Outlined.Email
                val keyboardType = KeyboardType.Email
                val imeAction = ImeAction.Next
                // Next moves focus down to the following field, so the visual order of the fields
                // is also the keyboard order. Only the last field uses Done.
                val onImeAction = { focusManager.moveFocus(FocusDirection.Down) }
                // Every field is disabled while a request is Loading, so the submitted values
                // cannot be edited mid-request.
                val enabled = authState.value !is AuthState.Loading
                ModernTextField(
                    value = currentEmail,
                    onValueChange = onValueChange,
                    label = "ایمیل",
                    leadingIcon = leadingIcon,
                    keyboardType = keyboardType,
                    imeAction = imeAction,
                    onImeAction = onImeAction,
                    enabled = enabled
                )
                Spacer(modifier = Modifier.height(14.dp))
                val currentUsername = usernameState.value
                val onValueChange2 = { it: String -> usernameState.value = it }
                val leadingIcon2 = Icons.Outlined.Person
                val imeAction2 = ImeAction.Next
                val onImeAction2 = { focusManager.moveFocus(FocusDirection.Down) }
                val enabled2 = authState.value !is AuthState.Loading
                ModernTextField(
                    value = currentUsername,
                    onValueChange = onValueChange2,
                    label = "نام کاربری",
                    leadingIcon = leadingIcon2,
                    imeAction = imeAction2,
                    onImeAction = onImeAction2,
                    enabled = enabled2
                )
                Spacer(modifier = Modifier.height(14.dp))
                val currentPassword = passwordState.value
                val leadingIcon3 = Icons.Outlined.Lock
                val isPassword = true
                val passwordVisible = passwordVisibleState.value
                val onValueChange3 = { it: String -> passwordState.value = it }
                val imeAction3 = ImeAction.Next
                val onImeAction3 = { focusManager.moveFocus(FocusDirection.Down) }
                val onTogglePassword = { passwordVisibleState.value = !passwordVisibleState.value }
                val enabled3 = authState.value !is AuthState.Loading
                ModernTextField(
                    value = currentPassword,
                    onValueChange = onValueChange3,
                    label = "رمز عبور (حداقل ۶ کاراکتر)",
                    leadingIcon = leadingIcon3,
                    imeAction = imeAction3,
                    onImeAction = onImeAction3,
                    isPassword = isPassword,
                    passwordVisible = passwordVisible,
                    onTogglePassword = onTogglePassword,
                    enabled = enabled3
                )
                Spacer(modifier = Modifier.height(14.dp))
                val keyboardActions = confirmPasswordState.value
                val leadingIcon4 = Icons.Outlined.Shield
                val isPassword2 = true
                val passwordVisible2 = confirmPasswordVisibleState.value
                val onValueChange4 = { it: String -> confirmPasswordState.value = it }
                val imeAction4 = ImeAction.Done
                // Focus is cleared before submitting so the keyboard closes. This path submits
                // only when isFormValid is true, and it is separate from the button's enabled
                // check.
                val onImeAction4 =
                    {
                        focusManager.clearFocus()
                        if (isFormValid) {
                            authViewModel.register("", emailState.value, usernameState.value, passwordState.value)
                        }
                    }
                // Each password field has its own visibility state, so showing one does not reveal
                // the other.
                val onTogglePassword2 = { confirmPasswordVisibleState.value = !confirmPasswordVisibleState.value }
                val enabled4 = authState.value !is AuthState.Loading
                ModernTextField(
                    value = keyboardActions,
                    onValueChange = onValueChange4,
                    label = "تایید رمز عبور",
                    leadingIcon = leadingIcon4,
                    imeAction = imeAction4,
                    onImeAction = onImeAction4,
                    isPassword = isPassword2,
                    passwordVisible = passwordVisible2,
                    onTogglePassword = onTogglePassword2,
                    isError = passwordMismatch,
                    enabled = enabled4
                )
                // This message and isError on the confirm field are both driven by
                // passwordMismatch, so the highlight and the text appear together.
                AnimatedVisibility(
                    visible = passwordMismatch,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    passwordMismatchMessage()
                }
                // The hint stays hidden while the password is empty and appears as soon as one
                // character is typed.
                AnimatedVisibility(
                    visible = passwordState.value.length > 0,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    passwordStrengthContent(passwordState)(this)
                }
                Spacer(modifier = Modifier.height(24.dp))
                val enabled5 = authState.value !is AuthState.Loading && isFormValid
                val containerColor = Color.Transparent
                val disabledContainerColor = Color(4280166715L)
                val colors = ButtonDefaults.buttonColors(
                    containerColor = containerColor,
                    disabledContainerColor = disabledContainerColor
                )
                // The gradient and glow are applied under the same condition that enables the
                // button. The enabled container colour is transparent so this gradient shows
                // through, while a disabled button falls back to the solid disabledContainerColor
                // instead.
                val modifier = Modifier.fillMaxWidth().height(56.dp).then(
                    (if (isFormValid && authState.value !is AuthState.Loading) Modifier.shadow(elevation = 16.dp, shape = RoundedCornerShape(16.dp), clip = false, ambientColor = Color(
                        4278630100L
                    ).copy(alpha = 0.4f), spotColor = Color(4278630100L).copy(alpha = 0.4f)).background(
                        Brush.horizontalGradient(listOf(Color(4278630100L), Color(
                            4282090230L
                        ))), RoundedCornerShape(16.dp)) else Modifier))
                val shape = RoundedCornerShape(16.dp)
                // Zero padding lets submitContent use the button's full 56dp height instead of the
                // default inner padding.
                val contentPadding = PaddingValues(0.dp)
                // The button runs this only when it is enabled, which requires isFormValid and no
                // Loading state. It then submits only if both password entries are exactly equal.
                val onClick = {
                    if (passwordState.value == confirmPasswordState.value) {
                        authViewModel.register("", emailState.value, usernameState.value, passwordState.value)
                    }
                }
                androidx.compose.material3.Button(
                    onClick = onClick,
                    modifier = modifier,
                    enabled = enabled5,
                    shape = shape,
                    colors = colors,
                    contentPadding = contentPadding
                ) {
                    submitContent(authState, isFormValid, this)
                }
                // The error is shown only in the Error state, so it disappears as soon as the
                // state changes, for example to Loading on retry.
                AnimatedVisibility(
                    visible = authState.value is AuthState.Error,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    errorContent(authState, this)
                }
            }
        }
    }
}
