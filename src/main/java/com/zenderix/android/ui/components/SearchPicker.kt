/*
 * Offers a single choice from a key-to-display-name map as a full-width button that opens a dialog
 * of options. The dialog's open flag and search text are remembered state owned by each call site.
 * Opening clears the search text, typing narrows the listed entries, and tapping an entry closes
 * the dialog before passing its key to onSelect.
 */
package com.zenderix.android.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows the label and the selected option's display name; a tap opens the options (filtered by a
 * search field when searchable), and choosing one calls onSelect with its key.
 */
@Composable
fun SearchPicker(
    label: String,
    selected: String,
    options: Map<String, String>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
    searchable: Boolean = true,
) {
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Clearing query on every open means each opening starts from the full list, whatever was
    // typed the last time.
    OutlinedButton(
        onClick = { query = ""; open = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        // A selected key with no entry in options is shown raw, so selected "xx" with no matching
        // key reads "Label: xx".
        Text("$label: ${options[selected] ?: selected}")
    }
    if (open) {
        // The only button just closes the dialog, and so does dismissing it. Neither changes the
        // selection; only tapping an option calls onSelect.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Cancel") } },
            title = { Text(label) },
            text = {
                Column {
                    // With searchable false there is no field, and query stays the empty string
                    // set on open, so every option is listed.
                    if (searchable) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            label = { Text("Search") },
                            singleLine = true,
                        )
                    }
                    // Caps the list at 360dp and scrolls within it, so a long map does not stretch
                    // the dialog.
                    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                        // Matches display names, not keys, case-insensitively after trimming; a
                        // blank query keeps every entry, since any string contains "". For
                        // example, " pidg " keeps "Nigerian Pidgin" and drops "Igbo". Buttons
                        // follow the map's iteration order.
                        options.filterValues { it.contains(query.trim(), ignoreCase = true) }.forEach { (key, name) ->
                            TextButton(onClick = { open = false; onSelect(key) }) { Text(name) }
                        }
                    }
                }
            },
        )
    }
}
