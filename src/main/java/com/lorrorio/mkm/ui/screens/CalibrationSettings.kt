/*
 * Shows a live power reading in raw and calibrated form and lets the user type, check, apply or
 * reset a calibration multiplier. The caller owns all state: power status and the saved multiplier
 * come in as read-only State, while the field text, the error flag and the edited flag are
 * MutableStates that this code writes. Apply parses the text and, if it is a positive number,
 * passes it to powerViewModel.saveCalibrationMultiplier, clears both flags and shows a snackbar;
 * otherwise it sets the error flag, which the text field displays. The calibrated figure and the
 * footer always use savedMultiplier, never the text being typed.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorrorio.mkm.data.model.PowerStatus
import com.lorrorio.mkm.ui.viewmodel.PowerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension it can only be called inside a Column. It sets userHasEdited to true
 * on each keystroke and back to false after Apply or Reset, but never reads the flag itself.
 */
@Composable
fun ColumnScope.CalibrationSettings(
    powerStatus: State<PowerStatus>,
    savedMultiplier: State<Float>,
    powerViewModel: PowerViewModel,
    coroutineScope: CoroutineScope,
    calibrationMultiplierText: MutableState<String>,
    calibrationSaveError: MutableState<Boolean>,
    userHasEdited: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Uses the saved multiplier, not the field text. For example, raw 2.5 W with a saved 1.2
        // gives 3.0, shown as "+3.000 W" while charging.
        val calibratedPower = powerStatus.value.rawPowerW * savedMultiplier.value
        // The sign comes only from isCharging, and the same sign is put in front of both readings.
        // rawPowerW is printed as it is, so it is expected to be a magnitude.
        val sign = if (powerStatus.value.isCharging) "+" else "-"
        // Green while charging, error color while discharging
        val rawColor = if (powerStatus.value.isCharging) Color(0xFF4CAF50)
        else MaterialTheme.colorScheme.error

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    "Raw Power",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The format string gives three decimals. Kotlin's String.format uses the default
                // locale, so the decimal separator may show as a comma.
                Text(
                    "$sign%.3f W".format(powerStatus.value.rawPowerW),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = rawColor
                )
            }
            Column(
                horizontalAlignment = Alignment.End
            ) {
                // The multiplier is printed with Float.toString, so a saved 1 appears as "1.0×"
                // and 1.25 as "1.25×".
                Text(
                    "Calibrated (${savedMultiplier.value}×)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    "$sign%.3f W".format(calibratedPower),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        Text(
            "Calibration Multiplier",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The text is stored exactly as typed, with no checks. Each change clears
            // calibrationSaveError, so the red error state and its supporting text last only until
            // the next edit.
            OutlinedTextField(
                value = calibrationMultiplierText.value,
                onValueChange = {
                    calibrationMultiplierText.value = it
                    userHasEdited.value = true
                    calibrationSaveError.value = false
                },
                modifier = Modifier.weight(1f),
                label = { Text("Multiplier") },
                placeholder = { Text("1.0") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                ),
                shape = RoundedCornerShape(12.dp),
                isError = calibrationSaveError.value,
                supportingText = if (calibrationSaveError.value) {
                    { Text("Enter a number greater than 0") }
                } else null,
            )
            // A worked parse: "  1,25 " is trimmed to "1,25", then becomes "1.25" and then 1.25f,
            // which is saved. An empty string, "abc", "0" or "-2" fails the check and only sets
            // the error flag. "NaN" parses, but it fails the > 0f comparison.
            FilledTonalIconButton(
                onClick = {
                    // Accept a comma as decimal separator
                    val newMultiplier = calibrationMultiplierText.value.trim().replace(',', '.').toFloatOrNull()
                    if (newMultiplier != null && newMultiplier > 0f) {
                        // The field text is left as typed; only the saved value changes through
                        // the view model.
                        powerViewModel.saveCalibrationMultiplier(newMultiplier)
                        userHasEdited.value = false
                        calibrationSaveError.value = false
                        // showSnackbar suspends until the message is dismissed, so it runs in a
                        // launched coroutine rather than in the click handler. Repeated clicks
                        // queue their messages on the SnackbarHostState.
                        coroutineScope.launch {
                            snackbarHostState.showSnackbar("Calibration saved (${newMultiplier}×)")
                        }
                    } else {
                        calibrationSaveError.value = true
                    }
                }
            ) {
                Text("Apply")
            }
            // Reset ignores the field text and any error, saves 1f directly, and leaves the text
            // field showing whatever was last typed.
            FilledTonalIconButton(
                onClick = {
                    powerViewModel.saveCalibrationMultiplier(1f)
                    userHasEdited.value = false
                    calibrationSaveError.value = false
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar("Calibration reset")
                    }
                },
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                )
            ) {
                Text("Reset")
            }
        }

        // While the user is editing, this saved value can differ from the text in the field until
        // Apply succeeds.
        Text(
            "Saved: ${savedMultiplier.value}×  •  Match your external power meter.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
        )
    }
}
