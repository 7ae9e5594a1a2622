/*
 * Shows in one row whether a video file has been chosen, and offers a picker button until one is.
 * The launcher and both MutableStates belong to the caller. This class only reads the states, so
 * the row changes only when other code sets selectedVideoUri and selectedVideoFileName. Content
 * reads the states itself, so recomposition refreshes the texts and removes the button once the
 * URI is non-null.
 */
package com.app.bebinim.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ردیف انتخاب فایل ویدیو
internal class VideoPickerRow(private val videoPickerLauncher: ManagedActivityResultLauncher<String, Uri>, private val selectedVideoUri: MutableState<Uri?>, private val selectedVideoFileName: MutableState<String>) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF9333EA)
            )

            // Weight 1f gives the texts the width left after the icon and the button, so a long
            // file name is cut off with an ellipsis instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (selectedVideoUri.value != null) "✅ فایل شما آماده است" else "⚠️ در انتظار انتخاب فایل",
                    color = Color(0xFF9333EA),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The name is shown as stored, even if it is empty, and only while a URI exists.
                Text(
                    text = if (selectedVideoUri.value != null) "پخش همزمان با سایرین: ${selectedVideoFileName.value}" else "لطفاً فایل ویدیو را از گوشی خود انتخاب کنید",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Once a URI is set the button is gone, so this row offers no way to pick a different
            // file.
            if (selectedVideoUri.value == null) {
                // The string is the launcher's input, here a video MIME pattern, and the picked
                // Uri goes to the launcher's own result callback, not to this class.
                Button(
                    onClick = { videoPickerLauncher.launch("video/*") },
                    modifier = Modifier.height(36.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9333EA))
                ) {
                    Text("انتخاب فایل", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
