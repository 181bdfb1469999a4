/*
 * Draws a card for tuning a UFS storage controller from one UfsStatus snapshot. It never changes
 * the status itself: each dropdown pick goes out through one of three callbacks with the
 * controller path and the chosen string, so the displayed values change only when the caller
 * recomposes with a new UfsStatus. The only local state is three remembered booleans, one per
 * menu, that track whether that menu is open. The layout branches first on isSupported, then on
 * whether the frequency list is empty and whether the governor list is empty.
 */
package com.lorrorio.mkm.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorrorio.mkm.data.model.UfsStatus

/**
 * The opt-in is required because ExposedDropdownMenuBox and menuAnchor are experimental Material 3
 * APIs. Each callback receives (controllerPath, selectedValue) in that order, so one handler can
 * serve several controllers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UfsTuningCard(
    ufs: UfsStatus,
    onGovernorSelected: (String, String) -> Unit,
    onMinFreqSelected: (String, String) -> Unit,
    onMaxFreqSelected: (String, String) -> Unit
) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // Only the last path segment is shown in the title, so a path such as
                    // "a/b/ufs0" gives "Controller: ufs0". A path with no slash is shown whole,
                    // because substringAfterLast returns the entire string when the delimiter is
                    // absent.
                    Text(
                        text = if (ufs.isSupported) "Controller: " + ufs.controllerPath.substringAfterLast("/") else "UFS Controller",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // The full path sits under the shortened title so both the short name and the
                    // exact location are visible.
                    Text(
                        text = if (ufs.isSupported) ufs.controllerPath else "Not detected or not supported",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            
            // When the controller is unsupported, every control is skipped and only the error text
            // in the else branch is drawn.
            if (ufs.isSupported) {
                Spacer(Modifier.height(16.dp))
                Text("Frequency Governor", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                 // The flag is remembered inside this conditional, so it is discarded whenever
                 // isSupported turns false and starts closed again when the branch returns.
                 var govExpanded by remember { mutableStateOf(false) }
                 ExposedDropdownMenuBox(expanded = govExpanded, onExpandedChange = { govExpanded = it }, modifier = Modifier.fillMaxWidth()) {
                     // The field is read-only and ignores typing; it only shows currentGovernor,
                     // and menuAnchor ties the menu's position and its open-on-click behaviour to
                     // this field.
                     OutlinedTextField(
                         value = ufs.currentGovernor,
                         onValueChange = {},
                         readOnly = true,
                         trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = govExpanded) },
                         modifier = Modifier.menuAnchor().fillMaxWidth()
                     )
                     ExposedDropdownMenu(
                         expanded = govExpanded,
                         onDismissRequest = { govExpanded = false }
                     ) {
                         // There is one item per governor. If the list is empty the menu still
                         // opens, but with no entries; the warning further down covers that case.
                         ufs.availableGovernors.forEach { gov ->
                             DropdownMenuItem(
                                 text = { Text(gov) },
                                 onClick = {
                                     onGovernorSelected(ufs.controllerPath, gov)
                                     govExpanded = false
                                 }
                             )
                         }
                     }
                 }

                // The whole frequency section, including the warning card, is hidden when no
                // frequencies were reported, while the governor dropdown stays visible.
                if (ufs.availableFrequencies.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Text("Frequencies", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(8.dp))
                    // currentFreq is printed exactly as the status string holds it, with no unit
                    // conversion or formatting.
                    Text("Current: ${ufs.currentFreq}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    
                    // Warning card about changing storage frequencies
                    Card(
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f))
                    ) {
                        Text(
                            "Changing UFS frequencies may cause instability.",
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    
                    Spacer(Modifier.height(8.dp))
                    // Min/Max Controls
                    var minFreqExpanded by remember { mutableStateOf(false) }
                    // The min and max menus both list every entry of availableFrequencies. The
                    // choice is passed on as-is, without being compared to the other bound.
                    ExposedDropdownMenuBox(expanded = minFreqExpanded, onExpandedChange = { minFreqExpanded = it }, modifier = Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = ufs.minFreq,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Min Frequency") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = minFreqExpanded) },
                            modifier = Modifier.menuAnchor().fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = minFreqExpanded,
                            onDismissRequest = { minFreqExpanded = false }
                        ) {
                            // Picking an item reports it and then closes the menu. The displayed
                            // minFreq stays unchanged until a new status arrives.
                            ufs.availableFrequencies.forEach { freq ->
                                DropdownMenuItem(
                                    text = { Text(freq) },
                                    onClick = {
                                        onMinFreqSelected(ufs.controllerPath, freq)
                                        minFreqExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    
                    Spacer(Modifier.height(8.dp))
                    // Each menu has its own flag, so opening or dismissing the max menu does not
                    // affect the min or governor menus.
                    var maxFreqExpanded by remember { mutableStateOf(false) }
                    ExposedDropdownMenuBox(expanded = maxFreqExpanded, onExpandedChange = { maxFreqExpanded = it }, modifier = Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = ufs.maxFreq,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Max Frequency") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = maxFreqExpanded) },
                            modifier = Modifier.menuAnchor().fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = maxFreqExpanded,
                            onDismissRequest = { maxFreqExpanded = false }
                        ) {
                            ufs.availableFrequencies.forEach { freq ->
                                DropdownMenuItem(
                                    text = { Text(freq) },
                                    onClick = {
                                        onMaxFreqSelected(ufs.controllerPath, freq)
                                        maxFreqExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
                
                // This check is separate from the frequency check, so the hint can appear
                // alongside the frequency controls when governors are missing but frequencies were
                // found.
                if (ufs.availableGovernors.isEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "No governors found. This usually means the app was denied Root access.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Diagnostic text is shown only in this no-governor case and only when
                    // debugInfo is non-empty, so no blank card is drawn.
                    if (ufs.debugInfo.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                        ) {
                            Text(
                                ufs.debugInfo,
                                modifier = Modifier.padding(8.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            } else {
                // This branch is reached only when isSupported is false and replaces all of the
                // tuning controls.
                Spacer(Modifier.height(16.dp))
                Text(
                    "Could not find a supported UFS controller on this device. ensure you have Root access.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
