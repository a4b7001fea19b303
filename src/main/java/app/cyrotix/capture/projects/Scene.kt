/*
 * Scene pairs each capture scene with a display label in Catalan and an ordered list of three
 * capture steps. The label and the steps are fixed per entry and can only be read, not changed.
 * The isAerialDefault property picks out DRONE_AERIAL and TERRAIN by identity. Kotlin gives each
 * entry an ordinal and lists it in entries/values() in the order the entries are declared.
 */
package app.cyrotix.capture.projects

/** Predefined capture scenes, each with a label and guided capture steps. */
enum class Scene(val label: String, val steps: List<String>) {
    /**
     * DRONE_AERIAL and TERRAIN are declared first and are the only entries for which
     * isAerialDefault is true. Their steps cover importing photos and producing a point cloud, a
     * 3D mesh, an orthophoto and a surface model, rather than circling an object.
     */
    DRONE_AERIAL(
        "Mapeig aeri / Dron (SD)",
        listOf(
            "Importa les fotos des de la targeta SD o carpeta DCIM del dron amb un solapament del 70–80%.",
            "Revisa la nitidesa i verifica que les metadades GPS EXIF s’han detectat automàticament.",
            "Genera núvol de punts, malla 3D, ortofoto GeoTIFF i MDS localment (0 €) o al núvol.",
        ),
    ),
    TERRAIN(
        "Terreny / Topografia",
        listOf(
            "Recorre la parcel·la o talús amb preses solapades mantenint l’horitzó o vista elevada.",
            "Afegeix una segona passada creuada o obliqua per reforçar la geometria i l’elevació.",
            "Processa en mode aeri/terreny per obtenir MDS i ortofoto georeferenciats.",
        ),
    ),
    /**
     * The remaining entries use a compact form, and each still lists exactly three steps.
     */
    OBJECT("Objecte petit", listOf(
        "Enquadra l’objecte sencer i fes una volta completa.",
        "Repeteix la volta des d’una altra alçada.",
        "Fes passades curtes pels detalls i les zones ocultes.")),
    SCULPTURE("Escultura", listOf(
        "Fes una volta mantenint la base dins el quadre.",
        "Canvia d’alçada i inclou la part posterior.",
        "Afegeix preses obliqües de les cavitats i els volums.")),
    MONUMENT("Monument", listOf(
        "Cobreix cada costat accessible amb preses solapades.",
        "Combina vistes generals, obliqües i de detall.",
        "Revisa les parts altes, la base i les zones tapades.")),
    FACADE("Façana", listOf(
        "Mou-te lateralment amb solapament entre preses.",
        "Fes una passada obliqua en cada sentit.",
        "Alterna la distància i cobreix les parts altes i baixes.")),
    BUILDING("Edifici", listOf(
        "Cobreix les cares accessibles i travessa les cantonades.",
        "Repeteix des d’una distància diferent.",
        "Revisa el coronament i la connexió amb el terra.")),
    STREET("Carrer", listOf(
        "Fes una passada lenta amb vistes laterals solapades.",
        "Torna en sentit contrari i cobreix l’altre costat.",
        "Repeteix zones amb vehicles, persones, vidre o oclusions.")),
    OUTDOOR("Espai exterior", listOf(
        "Divideix l’espai en trams amb punts comuns.",
        "Fes passades creuades mantenint punts de referència.",
        "Revisa les zones amb poca textura o llum variable.")),
    /**
     * FREE is declared last, so it has the highest ordinal and comes last when the entries are
     * listed.
     */
    FREE("Escena lliure", listOf(
        "Comença per les vistes generals solapades.",
        "Canvia de perspectiva mantenint zones comunes.",
        "Afegeix vistes complementàries dels buits.")),
    /**
     * The semicolon closes the entry list and is required before the member property that follows.
     */
    ;

    /** True for the aerial and terrain scenes. */
    val isAerialDefault: Boolean get() = this == DRONE_AERIAL || this == TERRAIN
}
