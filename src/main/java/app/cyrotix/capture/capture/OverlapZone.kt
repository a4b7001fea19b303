package app.cyrotix.capture.capture

// La zona on cau el % de solapament en què ha quedat la foto.
enum class OverlapZone {
    FIRST_SHOT,
    // La foto és borrosa.
    BLURRY,
    // L'escena no té prou textura.
    LOW_TEXTURE,
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes any comparison between
     * zones.
     */
    TOO_HIGH, OPTIMAL, MARGINAL, TOO_LOW
}
