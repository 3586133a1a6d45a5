@file:JvmName("Colors")

package hydraulic.utils.grabbag

/**
 * Hue (0 to 359), saturation and lightness (0 to 1) taken from the value's hash, so that equal values
 * get equal colours. The lightness stays low, so white text stays readable in front of the colour.
 */
fun hashToHSLColor(value: Any): Triple<Int, Float, Float> {
    // Spreads nearby hashes, such as small thread ids, over the whole range.
    val hash = value.hashCode() * -0x61c88647
    // floorMod keeps the hue in 0..359 even when the hash is negative.
    val hue = Math.floorMod(hash, 360)
    // Different bits from the hue give saturation 0.5 to 0.9 in steps of 0.1.
    val saturation = 0.5f + Math.floorMod(hash ushr 9, 5) * 0.1f
    // Lightness is 0.25 to 0.40 in steps of 0.05.
    val lightness = 0.25f + Math.floorMod(hash ushr 17, 4) * 0.05f
    return Triple(hue, saturation, lightness)
}
