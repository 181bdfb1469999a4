/*
 * A dialog that collects a swap file size in megabytes and a file path, then passes both to
 * onConfirm. Two remembered text states back the input fields. The Create button parses the size,
 * reports both values and then closes the dialog through onDismiss.
 */
package com.lorrorio.mkm.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun SwapConfigDialog(
    defaultSize: Int = 1024,
    defaultPath: String = "/data/local/tmp/swapfile",
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit
) {
    // The size is kept as raw text so the field can be empty or partly typed; it is parsed only on
    // confirm. Because remember has no keys, defaultSize and defaultPath are read only on first
    // composition.
    var sizeText by remember { mutableStateOf(defaultSize.toString()) }
    var pathText by remember { mutableStateOf(defaultPath) }

    // Create calls onConfirm before onDismiss. An unparsable size, such as "" or "12a", falls back
    // to 1024 even when defaultSize differs.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val size = sizeText.toIntOrNull() ?: 1024
                onConfirm(pathText, size)
                onDismiss()
            }) {
                Text("Create")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = {
            Text("Create Swap File")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The Number keyboard is only a hint, so onValueChange stores whatever text
                // arrives.
                OutlinedTextField(
                    value = sizeText,
                    onValueChange = { sizeText = it },
                    label = { Text("Size (MB)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // The path reaches onConfirm exactly as typed, with no trimming or checks.
                OutlinedTextField(
                    value = pathText,
                    onValueChange = { pathText = it },
                    label = { Text("Path") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}
