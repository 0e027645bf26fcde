/*
 * Holds the navigation rail logo as one composable lambda stored in an object, so each use shares
 * the same instance instead of building a new lambda on every recomposition.
 */
package com.alnorix.terminal.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.ui.components.AppIcon

internal object ComposableSingletonsMainWindow {
    // App logo shown at the top of the navigation rail.
    val navigationRailIcon: @Composable (ColumnScope.() -> Unit) =
        @Composable {
            // Modifier order matters: padding wraps the outside, so only the 40dp image is clipped
            // to rounded corners, and the logo takes 12 + 40 + 8 = 60dp of height.
            Image(
                bitmap = AppIcon,
                contentDescription = "No Cap Terminal",
                modifier =
                    Modifier
                        .padding(top = 12.dp, bottom = 8.dp)
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp)),
            )
        }
}
