/*
 * Wraps Material's OutlinedTextField in the auth screens' look: the app font, rounded 16 dp
 * corners, white text and a cyan accent when focused. The caller hoists all state, both the text
 * and the password visibility, and writes changes back through onValueChange and onTogglePassword.
 * With isPassword, one flag also sets the masking, the keyboard type and an eye button, so the
 * caller only flips passwordVisible.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.iranSansFamily

/**
 * Single-line field of the login and register cards. A password field hides its text unless
 * passwordVisible, with an eye button that calls onTogglePassword. Any keyboard action runs
 * onImeAction; its result is ignored, so callers may pass moveFocus's Boolean-returning lambda.
 */
@Composable
internal fun ModernTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction,
    onImeAction: () -> Any?,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePassword: () -> Unit = {},
    isError: Boolean = false,
    enabled: Boolean = true,
) {
    // muted colors disabled text and the unfocused label, leading icon and trailing icon; accent
    // marks every focused part and the cursor.
    val accent = CyanAccent
    val muted = Color(0xFF64748B)
    // When isPassword is true, the keyboard type is forced to Password whatever keyboardType says,
    // so isPassword with KeyboardType.Email still opens a password keyboard. Text is masked only
    // when isPassword is true and passwordVisible is false; passwordVisible has no effect on other
    // fields. onAny runs onImeAction for whichever imeAction is set. singleLine makes Enter act as
    // that action instead of inserting a newline. Error colors are not overridden, so isError uses
    // Material's defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = TextStyle(fontFamily = iranSansFamily, fontSize = 14.sp),
        label = { Text(label, fontFamily = iranSansFamily, fontSize = 13.sp) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        trailingIcon = if (isPassword) {
            {
                // The icon shows the action a tap will take: while the text is visible it shows
                // VisibilityOff, and the content description changes to match.
                IconButton(onClick = onTogglePassword) {
                    Icon(
                        if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = if (passwordVisible) "پنهان کردن رمز" else "نمایش رمز",
                    )
                }
            }
        } else {
            // A null trailingIcon leaves no trailing slot, so plain fields get the full width for
            // text.
            null
        },
        isError = isError,
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            disabledTextColor = muted,
            focusedBorderColor = accent,
            unfocusedBorderColor = DarkCardBackground,
            focusedLabelColor = accent,
            unfocusedLabelColor = muted,
            focusedLeadingIconColor = accent,
            unfocusedLeadingIconColor = muted,
            unfocusedTrailingIconColor = muted,
            cursorColor = accent,
        ),
    )
}
