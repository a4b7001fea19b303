/*
 * Draws the home card for the cloud account and the sign-in dialog that opens from it. With no
 * session, the card's button only sets a local flag. The dialog shows while that flag is set and
 * the session is still null. Its confirm button passes the trimmed email, the password and a
 * callback that clears the flag to signInAndDismiss through state.run. With a session, the card
 * shows its display text and a button that calls signOutAndRevoke. Nothing is composed when the
 * app has no cloud client.
 */
package app.cyrotix.capture.cloud_processing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.signInAndDismiss
import app.cyrotix.capture.signOutAndRevoke
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import app.cyrotix.capture.ui.MosaicSectionTitle

/** Home card of the cloud account: sign in, the signed-in name, sign out. Hidden without a cloud. */
@Composable
fun CloudAccountCard(app: CaptureApp, state: CaptureState, session: Session?, busy: Boolean) {
    // This early return skips both the card and the dialog, so api is non-null everywhere below.
    val api = app.cloud ?: return
    // Saveable, so an open dialog survives a configuration change such as rotation. The sign-in
    // button changes nothing but this flag.
    var signingIn by rememberSaveable { mutableStateOf(false) }
    MosaicCard(Modifier.fillMaxWidth()) {
        if (session == null) {
            MosaicSectionTitle("CyroTix Cloud", "Inicia sessió per processar al núvol i pujar models.")
            Spacer(Modifier.height(10.dp))
            // Disabled while busy is true, so sign-in cannot be opened while another action is
            // flagged.
            Button(
                enabled = !busy,
                onClick = { signingIn = true },
                colors = ButtonDefaults.buttonColors(containerColor = MosaicColors.lime, contentColor = MosaicColors.onLime),
            ) { Text("Inicia sessió") }
        } else {
            MosaicSectionTitle("CyroTix Cloud", "Sessió iniciada: ${session.display}")
            Spacer(Modifier.height(10.dp))
            // The session and api used here are the ones in scope when the button was composed.
            OutlinedButton(
                enabled = !busy,
                onClick = { state.run(app) { signOutAndRevoke(app, state, api, session) } },
            ) { Text("Tanca la sessió") }
        }
    }
    // Because the session is also checked, the dialog disappears as soon as a session exists, even
    // if the flag was never cleared.
    if (signingIn && session == null) {
        // These fields live inside the conditional, so their saved values are dropped when the
        // dialog leaves composition, and reopening it starts with empty fields.
        var email by rememberSaveable { mutableStateOf("") }
        var password by rememberSaveable { mutableStateOf("") }
        // Confirm needs a non-blank email and a non-empty password. The email is trimmed, but the
        // password is sent exactly as typed.
        AlertDialog(
            onDismissRequest = { signingIn = false },
            title = { Text("Inicia sessió a CyroTix Cloud") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        email, { email = it }, label = { Text("Correu electrònic") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    OutlinedTextField(
                        password, { password = it }, label = { Text("Contrasenya") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                    onClick = {
                        state.run(app) { signInAndDismiss(api, email.trim(), password, app, state) { signingIn = false } }
                    },
                ) { Text("Entra") }
            },
            dismissButton = { TextButton(onClick = { signingIn = false }) { Text("Cancel·la") } },
        )
    }
}
