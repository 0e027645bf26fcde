/*
 * Draws a 40dp rounded square holding up to two uppercased letters or digits from the host's
 * display name. If `hostColor` returns a color, that color at 25% alpha fills the background and
 * the same color at full strength draws the text; if it returns null, the theme's primaryContainer
 * and onPrimaryContainer colors are used instead.
 */
package com.alnorix.terminal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.ui.theme.hostColor

/** 主机头像: 按 displayName 生成首字母, 底色由 `hostColor` 派生,
 * 无颜色则退回主题主色. */
@Composable
fun HostAvatar(host: Host, modifier: Modifier = Modifier) {
    val accent = hostColor(host.color)
    // Example: "web-01" filters to "web01", keeps "we" and shows "WE"; a name with no letters or
    // digits shows "?".
    val initials = host.displayName
        .filter { it.isLetterOrDigit() }
        .take(2)
        .uppercase()
        .ifEmpty { "?" }

    val bg = accent?.copy(alpha = 0.25f) ?: MaterialTheme.colorScheme.primaryContainer
    val fg = accent ?: MaterialTheme.colorScheme.onPrimaryContainer

    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials,
            color = fg,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
