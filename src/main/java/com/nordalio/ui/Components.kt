/*
 * Small building blocks shared by the screens: text fields, buttons, dialogs, radio rows, titles
 * and scrollable lists. The buttons and OkCancel draw their content through ButtonLabel, so icon
 * size and spacing match everywhere. Each scrollable wrapper pairs one remembered scroll state
 * with both its content and its scrollbar, which keeps the two in step. Apart from those scroll
 * states nothing holds state: values come in as parameters and changes go out through callbacks.
 */
package com.nordalio.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.nordalio.data.Message
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the message of the state, in the error colour for an error; nothing without a message.
 */
@Composable
fun MessageText(message: Message?, modifier: Modifier = Modifier) {
    // Null leaves the text out completely, so no space is reserved for it.
    if (message != null) {
        Text(
            message.getMessage(),
            modifier,
            color = if (message.typeError) MaterialTheme.colors.error else MaterialTheme.colors.onBackground,
            style = MaterialTheme.typography.body2
        )
    }
}

@Composable
fun InputTextField(
    labelStringResource: StringResource,
    text: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    // The field only shows text, so a caller whose onValueChange does not store the new value
    // leaves the field unchanged; keyboardType is a hint to soft keyboards, not a filter.
    OutlinedTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(stringResource(labelStringResource)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation
    )
}

@Composable
fun NumberTextField(
    labelStringResource: StringResource,
    text: String,
    onValueChange: (String) -> Unit,
    onDone: KeyboardActionScope.() -> Unit = {},
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Number
) {
    // The number keyboard does not stop other characters, so callers must parse the text
    // themselves; onDone runs from the keyboard's Done action.
    OutlinedTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(stringResource(labelStringResource)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        keyboardActions = KeyboardActions(onDone = onDone)
    )
}

@Composable
fun ClickButton(
    stringResource: StringResource,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true
) {
    // With enabled false the button is greyed and ignores clicks.
    Button(onClick = onClick, modifier = modifier, enabled = enabled) {
        ButtonLabel(stringResource, icon)
    }
}

/**
 * A button's content: the optional icon, then the text.
 */
@Composable
private fun ButtonLabel(text: StringResource, icon: ImageVector?) {
    if (icon != null) {
        // A fixed 18dp icon with a 6dp gap before the text; the icon has no description of its
        // own, and the text beside it names the button.
        Icon(icon, contentDescription = null, Modifier.padding(end = 6.dp).size(18.dp))
    }
    Text(stringResource(text))
}

/**
 * Cancel and OK side by side. The icon slots take an optional icon for each button; with
 * okHighlighted the OK button is a filled button, otherwise both are outlined.
 */
@Composable
fun OkCancel(
    cancelText: StringResource,
    cancelIcon: ImageVector? = null,
    onCancel: () -> Unit = {},
    okText: StringResource,
    okIcon: ImageVector? = null,
    okHighlighted: Boolean = true,
    onOk: () -> Unit = {},
    okEnabled: Boolean = true
) {
    Row(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel is always enabled; only OK can be disabled, through okEnabled.
        OutlinedButton(onClick = onCancel) { ButtonLabel(cancelText, cancelIcon) }
        // okHighlighted only switches between a filled and an outlined button; both keep the same
        // place.
        if (okHighlighted) {
            Button(onClick = onOk, enabled = okEnabled) { ButtonLabel(okText, okIcon) }
        } else {
            OutlinedButton(onClick = onOk, enabled = okEnabled) { ButtonLabel(okText, okIcon) }
        }
    }
}

/**
 * A dialog on a card: the bold title, then the content. Dismissing it calls onDismiss.
 */
@Composable
fun BaseDialog(
    title: StringResource,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // A tap outside or back calls onDismiss; the dialog stays only as long as the caller keeps
    // composing it.
    Dialog(onDismissRequest = onDismiss) {
        Card(elevation = 8.dp) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    stringResource(title),
                    Modifier.padding(8.dp),
                    style = MaterialTheme.typography.h6,
                    fontWeight = FontWeight.Bold
                )
                // content runs inside the same Column, below the title, with the 12dp padding
                // around both.
                content()
            }
        }
    }
}

@Composable
fun SettingsButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text)
    }
}

@Composable
fun RadioButtonElement(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // selectable on the row and onClick on the radio button both call onClick, so tapping the text
    // or the circle selects.
    Row(
        modifier.selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(text)
    }
}

@Composable
fun ListTitle(text: String, modifier: Modifier = Modifier) {
    // The vertical padding is added after the caller's modifier, inside whatever size it sets.
    Text(
        text,
        modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.h6
    )
}

/**
 * A column that scrolls vertically, with a scrollbar at the right.
 */
@Composable
fun ScreenVerticalScrollable(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val scrollState = rememberScrollState()
    // fillMaxSize is appended to the caller's modifier, so the box always tries to fill its space.
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(scrollState), content = content)
        // The scrollbar is drawn over the column's right edge, on top of the content, not beside
        // it.
        VerticalScrollbar(
            rememberScrollbarAdapter(scrollState),
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        )
    }
}

/**
 * A LazyColumn with a scrollbar at the right.
 */
@Composable
fun LazyColumnScrollable(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: LazyListScope.() -> Unit
) {
    val listState = rememberLazyListState()
    // Unlike ScreenVerticalScrollable, the caller's modifier alone sizes the box; the list fills
    // it and the scrollbar overlays its right edge.
    Box(modifier) {
        // contentPadding lies inside the scrolling area, so the first item starts below it and the
        // padding scrolls away with the items.
        LazyColumn(Modifier.fillMaxSize(), listState, contentPadding, content = content)
        VerticalScrollbar(
            rememberScrollbarAdapter(listState),
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        )
    }
}

/**
 * One entry of the app bar menu: the icon, then the resource text and the extra text, whichever
 * are given.
 */
@Composable
fun TopMenuItem(
    textRes: StringResource?,
    text: String?,
    icon: ImageVector?,
    enabled: Boolean,
    onClick: () -> Unit
) {
    DropdownMenuItem(onClick = onClick, enabled = enabled) {
        if (icon != null) {
            Icon(icon, contentDescription = null, Modifier.padding(end = 8.dp).size(20.dp))
        }
        // Joins the given parts with a space: a resource text Export and the text PDF give "Export
        // PDF"; with both null the label is empty.
        val label = listOfNotNull(textRes?.let { stringResource(it) }, text).joinToString(" ")
        Text(label)
    }
}
