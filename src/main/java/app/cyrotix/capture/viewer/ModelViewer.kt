/*
 * Shows one captured model with a header card, an embedded 3D viewer and a row of action buttons
 * whose work is done by the caller's callbacks. The viewer is a WebView that loads a bundled HTML
 * page, passing it format and role as URL query parameters. A WebViewAssetLoader streams the
 * page's assets and the model file to it. Each request first goes through an allowlist of fixed
 * paths, and anything else gets a 404. If the renderer process dies, a remembered flag swaps the
 * viewer for a message until a model with a different id is shown.
 */
package app.cyrotix.capture.viewer

import android.net.Uri
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.ui.MosaicColors
import app.cyrotix.capture.ui.MosaicBadge
import app.cyrotix.capture.ui.MosaicCard
import java.io.File
import java.util.Locale

/**
 * The caller must provide export, share and close. The upload button appears only when onUpload is
 * non-null, and `preview` is served to the page only if it exists as a regular file.
 */
@Composable
fun ModelViewer(
    model: Model,
    file: File,
    /**
     * Foto de portada opcional; se sirve al visor en /model/preview.png.
     */
    preview: File? = null,
    onUpload: (() -> Unit)? = null,
    export: () -> Unit,
    share: () -> Unit,
    close: () -> Unit,
) {
    // This flag is keyed on model.id, so it survives recompositions but resets to false when
    // another model is shown. Only onRenderProcessGone sets it.
    var crashed by remember(model.id) { mutableStateOf(false) }
    // The extension is normalized, so " .GLB" becomes "glb". The same value picks the MIME type,
    // names the served path /model/scene.<format>, goes into the page query and enters the request
    // allowlist, so all four stay in agreement.
    val format = remember(model.extension) { model.extension.trim().trimStart('.').lowercase(Locale.ROOT) }
    // The role is only trimmed and lowercased before it is URL-encoded into the page query.
    val role = remember(model.role) { model.role.trim().lowercase(Locale.ROOT) }

    Column(
        modifier = Modifier.fillMaxSize().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MosaicCard(contentPadding = 12.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(
                            onClick = close,
                            modifier = Modifier.height(32.dp),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("Capturas", maxLines = 1)
                        }
                        // The role badge shows model.roleBadge as given, with no normalization.
                        MosaicBadge(model.roleBadge)
                    }
                    // A non-null cloudAssetId shows the cloud badge and also switches the upload
                    // button's label further down.
                    if (model.cloudAssetId != null) {
                        MosaicBadge(
                            text = "A MYEARTH",
                            color = MosaicColors.emerald,
                            background = MosaicColors.emeraldContainer,
                            icon = Icons.Filled.CloudDone,
                        )
                    }
                }
                Text(
                    text = model.name,
                    color = MosaicColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Bytes are converted to binary mebibytes, so 3,145,728 bytes becomes "3.00 MiB".
                // Locale.US keeps the dot as the decimal separator whatever the device locale is.
                val sizeText = String.format(Locale.US, "%.2f MiB", model.bytes / 1024.0 / 1024.0)
                // The coordinates appear only when both latitude and longitude are present. For
                // example, 41.3879 and 2.16992 render as " · WGS84 41.38790, 2.16992".
                val geoText = if (model.latitude != null && model.longitude != null) {
                    String.format(Locale.US, " · WGS84 %.5f, %.5f", model.latitude, model.longitude)
                } else ""
                // A full subtitle looks like "GLB · 3.00 MiB · WGS84 41.38790, 2.16992". Without
                // coordinates it ends after the size.
                Text(
                    text = "${format.uppercase(Locale.ROOT)} · $sizeText$geoText",
                    color = MosaicColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Visor 3D; si falta el fichero del modelo se muestra un aviso.
        if (file.isFile && file.length() > 0L) {
            // A zero-length file is treated as missing by the check above. After a renderer crash
            // this card replaces the viewer and keeps the same weight, so the layout does not
            // jump.
            if (crashed) {
                MosaicCard(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    Text(
                        text = "El proceso del visor 3D se cerró. Vuelve a abrir el modelo.",
                        color = MosaicColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
            // The 1f weight makes the viewer take all the height left over by the header and the
            // buttons. The 1dp padding keeps the WebView inside the border.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(MosaicColors.canvasBg)
                    .border(1.dp, MosaicColors.borderSubtle)
                    .padding(1.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The factory runs only once per AndroidView and captures file, preview and
                // format. Keying on model.id builds a fresh WebView when the model changes, and
                // onRelease destroys the old one.
                key(model.id) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val mime = when (format) {
                            "glb" -> "model/gltf-binary"
                            "tif", "tiff" -> "image/tiff"
                            else -> "application/octet-stream"
                        }
                        // Assets del APK en /assets/ y el modelo en /model/.
                        val assetLoader = WebViewAssetLoader.Builder()
                            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(ctx))
                            .addPathHandler("/model/") { path ->
                                // /model/scene.<ext> = el modelo activo. /model/preview.png = la
                                // foto de portada (si existe).
                                val stream = when {
                                    // The path handler receives the path relative to "/model/", so
                                    // "/model/scene.glb" arrives as "scene.glb". A new stream is
                                    // opened for each request, and WebView closes it after
                                    // reading.
                                    path == "scene.$format" && file.isFile -> file.inputStream().buffered(65536)
                                    // The preview is served only if the caller passed one and it
                                    // is a regular file. Otherwise the handler returns null.
                                    path == "preview.png" && preview != null && preview.isFile -> preview.inputStream().buffered(32768)
                                    else -> null
                                }
                                // A null result here makes the loader return null, and
                                // shouldInterceptRequest then answers 404. Content-Length comes
                                // from the length of whichever file is served. "no-store" keeps a
                                // rewritten model file from being read from cache, and the CORS
                                // header names the viewer page's own origin.
                                if (stream == null) null else WebResourceResponse(
                                    if (path == "preview.png") "image/png" else mime,
                                    null,
                                    200,
                                    "OK",
                                    mapOf(
                                        "Content-Length" to (if (path == "preview.png") preview!!.length() else file.length()).toString(),
                                        "Cache-Control" to "no-store",
                                        "Access-Control-Allow-Origin" to VIEWER_ASSET_PAGE,
                                    ),
                                    stream,
                                )
                            }
                            .build()
                        // Formato y rol se pasan al visor por parámetros de URL.
                        val pageUrl = "$VIEWER_ASSET_PAGE/assets/viewer/index.html" +
                            "?format=${Uri.encode(format)}&role=${Uri.encode(role)}"
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            // The WebView background uses the same canvas color as the surrounding
                            // Box, so the area shows that color until the page draws.
                            setBackgroundColor(MosaicColors.canvasBg.toArgb())
                            configureViewer(this)
                            // On down and move events the parent is told not to intercept, so
                            // drags orbit the model instead of scrolling an enclosing container.
                            // Returning false still lets the WebView handle the event itself.
                            setOnTouchListener { v, event ->
                                when (event.actionMasked) {
                                    MotionEvent.ACTION_DOWN,
                                    MotionEvent.ACTION_POINTER_DOWN,
                                    MotionEvent.ACTION_MOVE,
                                    -> v.parent?.requestDisallowInterceptTouchEvent(true)
                                }
                                false
                            }
                            webChromeClient = object : WebChromeClient() {
                                // Only error-level console messages are logged, with their source
                                // and line. Returning true marks every message as handled.
                                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                                        Log.e(
                                            "MosaicViewer",
                                            "${consoleMessage.message()} @ ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}",
                                        )
                                    }
                                    return true
                                }
                            }
                            webViewClient = object : WebViewClient() {
                                override fun onRenderProcessGone(
                                    view: WebView,
                                    detail: RenderProcessGoneDetail,
                                ): Boolean {
                                    // Setting the state triggers a recomposition that shows the
                                    // crash card and drops this AndroidView. Returning true tells
                                    // the system the app handled the loss, so the app process is
                                    // not killed.
                                    crashed = true
                                    return true
                                }

                                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                                    val url = request.url
                                    val scheme = url.scheme?.lowercase(Locale.ROOT)
                                    // blob: and data: URLs created by the page itself are left to
                                    // WebView's normal handling.
                                    if (scheme == "blob" || scheme == "data") return null
                                    // Solo se sirven las rutas conocidas del visor; el resto da 404.
                                    val allowed = setOf(
                                        "/assets/viewer/index.html",
                                        "/assets/viewer/bundle.js",
                                        "/model/scene.$format",
                                        "/model/preview.png",
                                    )
                                    // A request passes to the loader only if it uses https, the
                                    // exact viewer host, the default port and one of the four
                                    // listed paths. The scene path uses the current format, so
                                    // /model/scene.obj is refused while showing a glb.
                                    if (scheme == "https" && url.host == VIEWER_ASSET_HOST && url.port == -1 && url.path in allowed) {
                                        // If the loader yields nothing, for example because no
                                        // preview file exists, the request falls through to the
                                        // 404 below.
                                        assetLoader.shouldInterceptRequest(url)?.let { return it }
                                    }
                                    // The 404 response carries no body.
                                    return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), null)
                                }

                                // Returning true cancels every navigation the page itself starts.
                                // The initial loadUrl call is not routed through this method, so
                                // the viewer page still loads.
                                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
                            }
                            // A WebView just built in the factory usually has no size yet, so the
                            // load normally happens in the layout listener below.
                            if (width > 0 && height > 0) {
                                loadUrl(pageUrl)
                            } else {
                                // Sin tamaño todavía: cargar en el primer layout con tamaño.
                                var started = false
                                // The `started` flag ensures the page loads only once, on the
                                // first layout with a non-zero width and height. Posting the call
                                // defers it until that layout pass has finished.
                                addOnLayoutChangeListener { v, left, top, right, bottom, _, _, _, _ ->
                                    if (!started && right - left > 0 && bottom - top > 0) {
                                        started = true
                                        v.post { loadUrl(pageUrl) }
                                    }
                                }
                            }
                        }
                    },
                    onRelease = { webView ->
                        webView.stopLoading()
                        webView.loadUrl("about:blank")
                        webView.destroy()
                    },
                )
                }
            }
            }
        } else {
            MosaicCard(modifier = Modifier.fillMaxWidth().weight(1f)) {
                Text(
                    text = "No se encontró el fichero de este modelo. Vuelve a exportarlo desde el editor.",
                    color = MosaicColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The upload button takes a 1.4 weight against 1 for export, while share keeps only
            // its intrinsic width.
            if (onUpload != null) {
                Button(
                    onClick = onUpload,
                    modifier = Modifier.weight(1.4f).height(46.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MosaicColors.lime, contentColor = MosaicColors.onLime),
                ) {
                    Icon(Icons.Filled.CloudUpload, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    // The label shows update wording when the model already has a cloud asset id,
                    // and first-upload wording otherwise.
                    Text(
                        text = if (model.cloudAssetId != null) "Actualitza MyEarth" else "Puja a MyEarth (0 €)",
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
            OutlinedButton(onClick = export, modifier = Modifier.weight(1f).height(46.dp), shape = RoundedCornerShape(10.dp)) {
                Icon(Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Exportar", maxLines = 1)
            }
            OutlinedButton(onClick = share, modifier = Modifier.height(46.dp), shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)) {
                Icon(Icons.Filled.Share, contentDescription = "Compartir", modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * These settings are applied before any URL is loaded, so the viewer page starts with JavaScript
 * on and file and content access off.
 */
private fun configureViewer(webView: WebView) {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
    }
}

/**
 * The Builder above sets no domain, so this constant has to match WebViewAssetLoader's default
 * host. It is used for the page URL, the host check in shouldInterceptRequest and the CORS origin
 * header.
 */
private const val VIEWER_ASSET_HOST = "appassets.androidplatform.net"
private const val VIEWER_ASSET_PAGE = "https://$VIEWER_ASSET_HOST"
