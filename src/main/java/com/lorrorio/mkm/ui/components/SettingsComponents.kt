/*
 * Three stateless settings building blocks: a titled section card, a clickable list row and a
 * large usage card with a percentage and a bar. None of them holds state; they draw what they are
 * given and hand clicks back through their callbacks, so the caller owns every value shown.
 * SettingsSection's rows are placed straight into the Card's column, so they stack top to bottom
 * without a Column of their own.
 */
package com.lorrorio.mkm.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** A titled card grouping settings rows. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding is the section's margin; the title gets its own start inset so it lines up
    // with the card's content rather than its edge.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
        )
        // Card's content slot is itself a ColumnScope lambda, so the caller's rows are laid out in
        // the card's column directly.
        Card(Modifier.fillMaxWidth(), content = content)
    }
}

/** One clickable settings row; an empty subtitle is left out. */
@Composable
fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit
) {
    // A null supportingContent, not an empty Text, lets ListItem lay out as a one-line row. The
    // transparent container lets the enclosing card's colour show through instead of the list
    // item's own surface.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = if (subtitle.isEmpty()) null else { { Text(subtitle) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = trailing,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/** A large card showing [value] (0..1) as a percentage and a bar, followed by [unit] and [subtext]. */
@Composable
fun HeroUsageCard(
    label: String,
    value: Float,
    unit: String,
    subtext: String,
    onInAreaClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, then full width and the outer margin; the onClick
    // overload makes the whole card one click target.
    Card(onClick = onInAreaClick, modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            // Bottom alignment sets the large number and the smaller unit on a common baseline
            // area; the unit's 6.dp bottom padding lifts it slightly.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The value is scaled and rounded, not clamped: 0.456 gives "46%" and 1.2 gives
                // "120%". roundToInt throws for NaN, so value must be a real number.
                Text(
                    "${(value * 100).roundToInt()}%",
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold
                )
                Text(unit, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 6.dp))
            }
            // Progress is passed as a lambda, so reading it is deferred to drawing and a changing
            // value redraws the bar without recomposing the card.
            LinearProgressIndicator(progress = { value }, modifier = Modifier.fillMaxWidth())
            Text(subtext, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
