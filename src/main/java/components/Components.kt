/*
 * Shared Compose pieces: a back arrow, a looping Lottie loader, and a PIN dialog. The dialog
 * compares the typed value with the settings' pin and signals the result through PinManager's
 * state and handlers before handing control back to the caller.
 */
package components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import core.AppConfig
import pin.PinManager
import theme.TextColor

@Composable
fun BackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back", tint = TextColor)
    }
}

@Composable
fun LoaderAnimation(rawRes: Int) {
    // The composition is loaded asynchronously, so its value is null at first.
    val composition = rememberLottieComposition(LottieCompositionSpec.RawRes(rawRes))
    LottieAnimation(composition.value, iterations = LottieConstants.IterateForever)
}

/**
 * The PIN prompt: the PIN of the settings marks PinManager verified and runs its success handler,
 * a wrong one runs its failure handler. The buttons then close the dialog through the callbacks.
 */
@Composable
fun ConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // remember keeps the typed digits across recompositions while the dialog is shown, and each
    // new dialog starts empty.
    val pin = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("PIN") },
        text = {
            Column {
                // Masks the input and asks for a numeric password keyboard.
                TextField(
                    value = pin.value,
                    onValueChange = { pin.value = it },
                    modifier = Modifier.padding(top = 8.dp),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
            }
        },
        buttons = {
            Row(modifier = Modifier.padding(8.dp)) {
                // Cancel only dismisses; no PIN handler runs.
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // A match sets both isVerified and pinState, and pinState is the
                // Compose-observable copy. A wrong PIN leaves both untouched. Either handler runs
                // before onConfirm.
                TextButton(onClick = {
                    if (pin.value == AppConfig.instance.getPinSettings().optString("pin")) {
                        PinManager.isVerified = true
                        PinManager.pinState.value = true
                        PinManager.successHandler?.handle()
                    } else {
                        PinManager.failureHandler?.handle()
                    }
                    onConfirm()
                }) { Text("OK") }
            }
        }
    )
}
