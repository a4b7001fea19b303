/*
 * Keeps at most one session in private shared preferences, encrypted with an AES-256-GCM key held
 * in the Android keystore. save turns the session into JSON, encrypts it and stores the IV plus
 * ciphertext as Base64. load reverses this, and clear removes the entry. All three are
 * synchronized on the instance, and each gets or creates the keystore key through key().
 */
package app.cyrotix.capture.authentication

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

class Sessions(context: Context) {
    private val preferences =
        context.getSharedPreferences("capture-session", Context.MODE_PRIVATE)
    private val alias = "cyrotix-capture-session"
    private val charset = Charsets.UTF_8

    @Synchronized
    fun save(session: Session) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())

        val serialized = JSONObject()
            .put("origin", session.origin)
            .put("account", session.account)
            .put("display", session.display)
            .put("token", session.token)

        // Stored as the 12-byte IV followed by the ciphertext.
        val encrypted = cipher.iv + cipher.doFinal(serialized.toString().toByteArray(charset))

        val saved = preferences
            .edit()
            .putString("encrypted", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(saved)
    }

    @Synchronized
    fun load(): Session? {
        val encoded = preferences.getString("encrypted", null) ?: return null
        // Any failure yields null rather than an exception: bad Base64, a tag mismatch, a
        // regenerated key or a missing JSON field.
        return runCatching {
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is read from the first 12 bytes, and 128 is the tag length in bits. The rest
            // of the payload, tag included, is decrypted.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, payload, 0, 12)
            )
            val record = JSONObject(
                String(cipher.doFinal(payload, 12, payload.size - 12), charset)
            )
            Session(
                origin = record.getString("origin"),
                account = record.getString("account"),
                display = record.getString("display"),
                token = record.getString("token")
            )
        }.getOrNull()
    }

    @Synchronized
    fun clear() {
        val cleared = preferences.edit().remove("encrypted").commit()
        check(cleared)
    }

    private fun key(): SecretKey {
        // Returns the key under alias if it exists. Otherwise it generates one, so the first save
        // or load creates it.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
