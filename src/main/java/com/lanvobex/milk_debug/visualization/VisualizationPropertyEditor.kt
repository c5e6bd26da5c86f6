/*
 * Keeps an editable in-memory copy of a preset's key=value text, mirrored to a temp file in the
 * app cache that `properties` points listeners at. A load copies the source into that temp file
 * and splits its lines into ordered current and default parameter maps, a per-key comment map,
 * metadata entries, and backtick shader lines that are parsed into warp and comp shaders. The bar,
 * colour, peak and inversion accessors work on `currentParams`, and each reset copies the key back
 * from `defaultParams` or drops it when no default exists. Nothing reaches the file until `write`
 * or `commitChanges` rebuilds the text. `saveState` and `restoreSavedState` snapshot that file and
 * copy it back.
 */
package com.lanvobex.milk_debug.visualization

import android.content.Context
import android.graphics.Color
import android.net.Uri
import androidx.core.graphics.ColorUtils
import com.lanvobex.milk_debug.data.MilkFile
import com.lanvobex.milk_debug.data.VisualizationProperties
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.commons.collections4.map.ListOrderedMap

@Suppress("MemberVisibilityCanBePrivate")
class VisualizationPropertyEditor(
    val context: Context,
) {
  /**
   * Working copy in the cache dir. Every load writes here, `write()` rewrites it, and `properties`
   * and `uri` point at it.
   */
  private var file: File? = null
  /**
   * Snapshot target of `saveState`; `restoreSavedState` copies it back over `file`.
   */
  private var savedStateFile: File? = null


  /**
   * ListOrderedMap keeps keys in the order of the loaded lines, and putting an existing key keeps
   * its place, so `createText` writes parameters in file order. A null value marks a line without
   * '=' and is written back as the bare key.
   */
  private val currentParams: ListOrderedMap<String, String?> = ListOrderedMap()
  /**
   * Values as loaded, or as seeded by `addRawParams` with defaults. Reset methods copy from here,
   * and a key absent here is removed from `currentParams` on reset.
   */
  private val defaultParams: ListOrderedMap<String, String?> = ListOrderedMap()
  /**
   * Text after the first "//" of a value, per key, written back after the value; `disablePeak`
   * also parks the peak height here.
   */
  private val comments: ListOrderedMap<String, String?> = ListOrderedMap()

  /**
   * Lines whose key starts with "metadata"; `createText` writes them first, ahead of the
   * parameters.
   */
  private val metaData = mutableMapOf<String, String?>()

  /**
   * Copy-on-write list, so a listener can add or remove listeners while being notified without
   * breaking the loop.
   */
  private val changeListeners = CopyOnWriteArrayList<(VisualizationProperties) -> Unit>()

  /**
   * The current shaders are replaced by `setWarpCode` and `setCompCode` and serialized by
   * `createText`; `resetInverted` reads `defaultCompShader`.
   */
  private var currentWarpShader: WarpShader? = null
  private var currentCompShader: CompShader? = null
  private var defaultWarpShader: WarpShader? = null
  private var defaultCompShader: CompShader? = null

  init {
    // Deletes any temp files left in the cache, so calling `restoreSavedState` before `saveState`
    // finds no snapshot file.
    createFiles(context)
  }

  /**
   * Clears the parameter maps, so keys absent from the new text disappear, then parses the temp
   * file line by line and notifies listeners.
   */
  fun loadFromInputStream(inp: InputStream) {
    currentParams.clear()
    defaultParams.clear()
    // The stream is first copied into the cache temp file and then parsed from there, so
    // `properties` and `write()` always refer to that one file. It is read whole before the file
    // is written, so the temp file itself can be loaded. `comments` and `metaData` are not
    // cleared here, so entries from a previous load stay unless a line overwrites them.
    inp.readBytes().let { bytes -> file?.writeBytes(bytes) } // dump into the temp file
    // Lines are read back from the temp file just written; `file` is set in init, so the `!!`
    // holds.
    val fileLines = file!!.readLines()

    val shaders = linkedMapOf<String, String>()
    fileLines.forEach { l ->
      try {
        // limit = 2 splits at the first '=' only, so a value may itself contain '='. A line with
        // no '=' (size 1) is kept as a key-only entry in both maps.
        val paramLine = l.split("=", limit = 2)
        // Trimming and removing U+FEFF strips spaces and a leading byte-order mark, so the first
        // key of a BOM-encoded file matches its plain name.
        val paramKey = paramLine[0].trim().replace("\uFEFF", "")

        if (paramLine.size == 1) {
          currentParams[paramKey] = null
          defaultParams[paramKey] = null
          return@forEach
        }
        // The value is everything up to the first "//" and is not trimmed, e.g. "bars_x=0.1
        // //shift" stores "0.1 " with the comment "shift".
        val paramValue = paramLine[1].substringBefore("//")
        // Only the text between the first and second "//" is kept. A line without "//" sets the
        // key's comment to null, clearing one from an earlier load.
        comments[paramKey] = paramLine[1].split("//").getOrNull(1)

        if (paramValue.startsWith("`")) {
          // Shader lines are grouped by their trimmed key with the text after "=`", in file order
          // for `parse`; they stay out of the parameter maps.
          shaders[l.split("=`")[0].trim()] = l.split("=`")[1]

        } else if (paramKey.startsWith("metadata")) {
          // Metadata keeps the raw value, and `createText` writes it back without a comment.
          metaData[paramKey] = paramValue

        } else {
          currentParams[paramKey] = paramValue
          defaultParams[paramKey] = paramValue
        }

      } catch (e: Exception) {
        // A failing line is skipped, and the rest of the file still loads.
        e.printStackTrace()
      }
    }
    // The shaders are parsed once for the current state and again for the defaults, which
    // `resetInverted` reads.
    parse(shaders).apply {
      currentWarpShader = filterIsInstance<WarpShader>().firstOrNull()
      currentCompShader = filterIsInstance<CompShader>().firstOrNull()
    }
    parse(shaders).apply {
      defaultWarpShader = filterIsInstance<WarpShader>().firstOrNull()
      defaultCompShader = filterIsInstance<CompShader>().firstOrNull()
    }

    // Listeners run before the stream is closed; each call builds a new `properties` value for the
    // temp file.
    changeListeners.forEach { it.invoke(properties) }
    inp.close()
  }

  /**
   * Both overloads end in `loadFromInputStream`, which closes the stream it is given.
   */
  fun loadFromFile(file: File) {
    loadFromInputStream(FileInputStream(file))
  }

  fun loadFromFile(file: MilkFile) {
    loadFromInputStream(file.getInputStream())
  }

  /**
   * Loads from the file the properties point at; a null or missing file throws before anything is
   * cleared.
   */
  fun loadProperties(visualizationProperties: VisualizationProperties) {
    val file = visualizationProperties.file
    if (file == null || !file.exists()) throw Exception("Cannot load properties")
    loadFromFile(file)
  }

  fun saveToFile(file: File) {
    throw NotImplementedError()
  }

  fun addChangeListener(listener : (VisualizationProperties) -> Unit) {
    changeListeners += listener
  }
  fun removeChangeListener(listener : (VisualizationProperties) -> Unit) {
    changeListeners -= listener
  }

  /**
   * Writes the text first, so listeners that read `properties.file` see the new values.
   */
  fun commitChanges() {
    write()
    changeListeners.forEach { it(properties) }
  }


  /**
   * Tries a decimal Int first (e.g. "-1"), then the hex form: "0xFF111199" becomes "#FF111199" for
   * Color.parseColor. Text it cannot read gives 0. "0x000000" has six digits, so it parses as
   * opaque black, not 0.
   */
  private fun hexStringToColor(string: String): Int {
    var int: Int? = null
    try {
      int = Integer.parseInt(string)
    } catch (e: Exception) {
    }
    if (int != null) return int

    return try {
      Color.parseColor(string.replace("0x", "#"))
    } catch (e: Exception) {
      0
    }
  }

  /**
   * "%08X" prints the Int's 32 bits unsigned, so a negative ARGB colour such as opaque black gives
   * "0xFF000000" and round-trips through `hexStringToColor`.
   */
  private fun colorToHexString(color: Int): String {
    return String.format("0x%08X", color)
  }


  /**
   * Both paths are fixed names in the cache dir, so a new editor discards whatever an earlier one
   * left there.
   */
  private fun createFiles(context: Context) {
    file = File(context.cacheDir, "temp.milk")
    file?.delete()
    savedStateFile = File(context.cacheDir, "saved_state_temp.milk")
    savedStateFile?.delete()
  }

  /**
   * Rebuilds the file text from memory in a fixed order: metadata, then parameters with their "//"
   * comments, then warp and comp shader lines as key=`value. Key-only entries become bare lines.
   * Metadata and shaders move to their own blocks wherever they stood in the loaded file.
   */
  private fun createText(): String {
    val data = StringBuilder()
    metaData.forEach {
      if (it.value != null) data.append(it.key, "=", it.value, "\n") else data.append(it.key, "\n")
    }
    currentParams.forEach {
      if (it.value != null) data.append(it.key, "=", it.value, comments[it.key]?.let { "//$it" } ?: "", "\n") else data.append(it.key, "\n")
    }
    currentWarpShader?.map?.forEach {
      data.append(it.key, "=`", it.value, "\n")
    }

    currentCompShader?.map?.forEach {
      data.append(it.key, "=`", it.value, "\n")
    }
    return data.toString()
  }

  /**
   * Rewrites the temp file from memory without notifying listeners; `commitChanges` does both.
   */
  fun write() {
    write(file)
  }

  /**
   * FileOutputStream truncates the file, so the new text replaces it whole; a null file writes
   * nothing.
   */
  private fun write(file: File?) {
    file?.let {

      FileOutputStream(file).use { stream ->
        stream.write(createText().toByteArray())
      }
    }
  }

  private fun saveToFile(path: String) {
    FileOutputStream(path).use {
      it.write(createText().toByteArray())
    }
  }


  /**
   * Snapshots the in-memory state, not the temp file's current bytes, into the saved-state file.
   */
  fun saveState() {
    write(savedStateFile)
  }

  /**
   * Copies the snapshot bytes over the temp file and notifies listeners. The maps and shaders are
   * not reloaded, so a later `write` or `commitChanges` writes the in-memory state back over the
   * restored text unless the file is loaded again. Without an earlier `saveState`, the snapshot is
   * missing and opening it throws FileNotFoundException.
   */
  fun restoreSavedState() {
    savedStateFile?.let { f ->
      FileInputStream(f).use { inp ->
        file?.let { dest ->
          FileOutputStream(dest).use { out ->
            inp.copyTo(out)
          }
        }
      }
    }
    changeListeners.forEach { it.invoke(properties) }
  }

  private val uri: String
    get() {
      val path = Uri.fromFile(file!!.parentFile)
      return "dir://${path.path}"
    }
  /**
   * Built fresh on every read from the directory uri, the fixed name "temp.milk" and the temp
   * file.
   */
  val properties
    get() = VisualizationProperties(
      uri,
      "temp.milk",
      file
    )

  /**
   * The origin lives in metadata, so it is saved with the file but never appears among the
   * parameters.
   */
  fun getOrigin(): String? {
    return metaData["metadata-origin"]
  }

  fun setOrigin(value: String?) {
    metaData["metadata-origin"] = value
  }


  fun toggleInvert() {
    setInverted(!invert)
  }


  /**
   * The comp shader's flag wins whenever a comp shader exists. Only without one is "bInvert" read
   * as a number, so "1" or "0.5" mean inverted, and "0" or a missing key do not.
   */
  val invert: Boolean
    get() = currentCompShader?.invertColors
      ?: currentParams["bInvert"]?.let { it.toFloat() > 0 } ?: false

  /**
   * Both stores are updated, so `invert` reads back the same value with or without a comp shader.
   */
  fun setInverted(inverted: Boolean) {
    currentCompShader?.invertColors = inverted

    currentParams["bInvert"] = if (inverted) "1" else "0"
  }

  /**
   * The shader flag comes from the loaded default comp shader, or false without one; "bInvert"
   * goes back to its loaded value or is removed.
   */
  fun resetInverted() {
    currentCompShader?.invertColors = defaultCompShader?.invertColors ?: false
    resetValue("bInvert")
  }

  /**
   * Peaks apply in mode 2, and in mode 1 only while rounding is 0; e.g. mode 1 with rounding 2
   * returns false.
   */
  fun isPeakAvailable(): Boolean {
    return when (getBarMode()) {
      1 -> getBarsRounding() == 0
      2 -> true
      else -> false
    }
  }

  fun isPeakVisible(): Boolean {
    return getPeakHeight() > 0f
  }

  fun isRoundingAvailable(): Boolean {
    return when (getBarMode()) {
      1, 3 -> true
      6 -> true
      else -> false
    }
  }


  /**
   * The _t/_b colour keys and the _l/_r keys form two layouts. Every left/right setter calls this,
   * and every top, centre and bottom setter calls `removeHorizontalColors`, so setting one side
   * drops the other.
   */
  private fun removeVerticalColors() {
    currentParams.remove("bars_color_t")
    currentParams.remove("bars_color_b")
    currentParams.remove("bars_thr_color_b")
    currentParams.remove("bars_thr_color_t")
  }

  private fun removeHorizontalColors() {
    currentParams.remove("bars_thr_color_l")
    currentParams.remove("bars_thr_color_r")
    currentParams.remove("bars_color_l")
    currentParams.remove("bars_color_r")
  }

  /**
   * A missing key gives 0, a fully transparent colour, unlike the centre getters, whose fallback
   * text parses as opaque black.
   */
  fun getColorLeftTop(): Int {
    currentParams["bars_thr_color_l"]?.let {
      return hexStringToColor(it)
    }
    return 0
  }

  fun setColorLeftTop(color: Int = 0) {
    currentParams["bars_thr_color_l"] = colorToHexString(color)
    removeVerticalColors()
  }

  /**
   * The other layout is dropped only if the key survives the reset, that is, it has a default.
   * Without one, the key is removed and the vertical colours stay. A key put back after removal
   * goes to the end of the order.
   */
  fun resetColorLeftTop() {
    resetValue("bars_thr_color_l")
    if (currentParams.containsKey("bars_thr_color_l")) removeVerticalColors()
  }

  fun getColorLeftBottom(): Int {
    currentParams["bars_color_l"]?.let {
      return hexStringToColor(it)
    }
    return 0
  }

  fun setColorLeftBottom(color: Int = 0) {
    currentParams["bars_color_l"] = colorToHexString(color)
    removeVerticalColors()
  }

  fun resetColorLeftBottom() {
    resetValue("bars_color_l")
    if (currentParams.containsKey("bars_color_l")) removeVerticalColors()
  }

  fun getColorRightTop(): Int {
    currentParams["bars_thr_color_r"]?.let {
      return hexStringToColor(it)
    }
    return 0
  }

  fun setColorRightTop(color: Int) {
    currentParams["bars_thr_color_r"] = colorToHexString(color)
    removeVerticalColors()
  }

  fun resetColorRightTop() {
    resetValue("bars_thr_color_r")
    if (currentParams.containsKey("bars_thr_color_r")) removeVerticalColors()
  }

  fun getColorRightBottom(): Int {
    currentParams["bars_color_r"]?.let {
      return hexStringToColor(it)
    }
    return 0
  }

  fun setColorRightBottom(color: Int) {
    currentParams["bars_color_r"] = colorToHexString(color)
    removeVerticalColors()
  }

  fun resetColorRightBottom() {
    resetValue("bars_color_r")
    if (currentParams.containsKey("bars_color_r")) removeVerticalColors()
  }

  /**
   * Unlike the other side getters, a missing key falls back to a fixed colour rather than 0.
   */
  fun getColorTop(): Int {
    currentParams["bars_thr_color_t"]?.let {
      return hexStringToColor(it)
    }
    return -16774365
  }


  /**
   * Mixes the two centre keys half-way per ARGB channel. A missing key counts as opaque black, so
   * with only bars_color_t=0xFFFFFFFF set, the result is 0xFF7F7F7F.
   */
  fun getColorCenter(): Int {
    val bottomColor = currentParams["bars_thr_color_b"] ?: "0x000000"
    val topColor = currentParams["bars_color_t"] ?: "0x000000"
    return ColorUtils.blendARGB(
      hexStringToColor(bottomColor),
      hexStringToColor(topColor),
      0.5f
    )
  }


  /**
   * Same lookups as `getColorCenter`, without blending: first bars_thr_color_b, then bars_color_t.
   */
  fun getColorsCenter(): Pair<Int, Int> {
    val bottomColor = currentParams["bars_thr_color_b"] ?: "0x000000"
    val topColor = currentParams["bars_color_t"] ?: "0x000000"
    return Pair(
      hexStringToColor(bottomColor),
      hexStringToColor(topColor)
    )
  }


  /**
   * Writes one colour to both centre keys, so `getColorCenter` then returns it unchanged.
   */
  fun setColorCenter(color: Int) {
    currentParams["bars_color_t"] = colorToHexString(color)
    currentParams["bars_thr_color_b"] = colorToHexString(color)
    removeHorizontalColors()
  }

  fun setColorTop(color: Int) {
    currentParams["bars_thr_color_t"] = colorToHexString(color)
    removeHorizontalColors()
  }

  fun resetColorTop() {
    resetValue("bars_thr_color_t")
    if (currentParams.containsKey("bars_thr_color_t")) removeHorizontalColors()
  }

  /**
   * Centre-top maps to bars_thr_color_b and centre-bottom to bars_color_t.
   */
  fun setColorCenterTop(color: Int) {
    currentParams["bars_thr_color_b"] = colorToHexString(color)
    removeHorizontalColors()
  }

  fun resetColorCenterTop() {
    resetValue("bars_thr_color_b")
    if (currentParams.containsKey("bars_thr_color_b")) removeHorizontalColors()
  }

  fun setColorCenterBottom(color: Int) {
    currentParams["bars_color_t"] = colorToHexString(color)
    removeHorizontalColors()
  }

  fun resetColorCenterBottom() {
    resetValue("bars_color_t")
    if (currentParams.containsKey("bars_color_t")) removeHorizontalColors()
  }

  /**
   * Both centre keys are reset; the horizontal colours go if either one has a default to return
   * to.
   */
  fun resetColorCenter() {
    resetValue("bars_color_t")
    resetValue("bars_thr_color_b")
    if (currentParams.containsKey("bars_thr_color_b") || currentParams.containsKey("bars_color_t")) removeHorizontalColors()
  }

  fun getColorBottom(): Int {
    val bottomColor = currentParams["bars_color_b"] ?: "0x000000"
    return hexStringToColor(bottomColor)
  }

  fun setColorBottom(color: Int) {
    currentParams["bars_color_b"] = colorToHexString(color)
    removeHorizontalColors()
  }

  fun resetColorBottom() {
    resetValue("bars_color_b")
    if (currentParams.containsKey("bars_color_b")) removeHorizontalColors()
  }

  /**
   * Stored as the float's text, e.g. 0.6f becomes "0.6"; `getColorPos` reads 0.5 when the key is
   * missing.
   */
  fun setColorPos(pos: Float) {
    currentParams["bars_thr"] = pos.toString()
  }

  fun resetColorPos() {
    resetValue("bars_thr")
  }

  fun getColorPos(): Float {
    currentParams["bars_thr"]?.let {
      return it.toFloat()
    }
    return .5f
  }

  /**
   * The first call on a preset without any "bars_" key seeds a full bar setup into both maps, so
   * later resets return to these values instead of removing the keys.
   */
  fun setBarMode(mode: Int) {
    val barsPropertiesApplied = currentParams.keys.any { it.startsWith("bars_") }
    if (!barsPropertiesApplied) {

      addRawParams(
        "bars_mode=6\n" +
            "bars_x=0\n" +
            "bars_y=0\n" +
            "bars_rot=0\n" +
            "bars_sx=0.998\n" +
            "bars_sy=0.998\n" +
            "bars_thr_color_t=0xFF000B23\n" +
            "bars_thr_color_b=0xFF111199\n" +
            "bars_color_t=0xFF111199\n" +
            "bars_color_b=0xFFFF33AA\n" +
            "bars_thr_color_l=0x00000000\n" +
            "bars_thr_color_r=0x00000000\n" +
            "bars_thr=0.6\n" +
            "bars_num_x=32\n" +
            "bars_num_y=24\n" +
            "bars_smooth=0.85\n" +
            "bars_bass_smooth=0.85\n" +
            "bars_sensitivity=0.55\n" +
            "bars_spacing_y=0.05\n" +
            "bars_spacing_x=0.10\n" +
            "bars_rounding=2", true
      )
      // Peak keys are seeded too, so `enablePeak` later finds them present and does not seed
      // again.
      addRawParams(
        "bars_peak_height=0.005\n" +
            "bars_peak_spacing=0.0\n" +
            "bars_peak_delay=0.01\n" +
            "bars_peak_accel=1.0\n" +
            "bars_peak_color_t=0xFFFFFFFF\n" +
            "bars_peak_color_b=0xFFFFFFFF", true
      )
    }

    // leaving mode 5 restores the default vertical spacing
    currentParams["bars_mode"]?.let {
      // This runs before the new mode is stored, so switching from 5 to 5 resets the spacing and
      // then sets 0.05 again below.
      if (it.toInt() == 5) resetBarsSpY()
    }

    // Modes outside 0..7 leave the mode as it was, e.g. 6 from the seed above.
    if (mode in 0..7) currentParams["bars_mode"] = mode.toString()
    if (mode == 5) setBarsSpY(0.05f)
  }

  fun resetBarMode() {
    resetValue("bars_mode")
  }

  /**
   * Uses the trimming `toInt` below; a non-integer value such as "6.0" throws
   * NumberFormatException.
   */
  fun getBarMode(): Int {
    currentParams["bars_mode"]?.let {
      return it.toInt()
    }
    return 0
  }

  fun setBarsX(x: Float) {
    currentParams["bars_x"] = x.toString()
  }

  fun resetBarsX() {
    resetValue("bars_x")
  }

  fun getBarsX(): Float {
    currentParams["bars_x"]?.let {
      return it.toFloat()
    }
    return 0f
  }

  fun setBarsY(y: Float) {
    currentParams["bars_y"] = y.toString()
  }

  fun resetBarsY() {
    resetValue("bars_y")
  }

  fun getBarsY(): Float {
    currentParams["bars_y"]?.let {
      return it.toFloat()
    }
    return 0f
  }

  fun setBarsSX(sx: Float) {
    currentParams["bars_sx"] = sx.toString()
  }

  fun resetBarsSX() {
    resetValue("bars_sx")
  }

  fun getBarsSX(): Float {
    currentParams["bars_sx"]?.let {
      return it.toFloat()
    }
    return 0.99F
  }

  fun setBarsSY(sy: Float) {
    currentParams["bars_sy"] = sy.toString()
  }

  fun resetBarsSY() {
    resetValue("bars_sy")
  }

  fun getBarsSY(): Float {
    currentParams["bars_sy"]?.let {
      return it.toFloat()
    }
    return .998F
  }

  fun setBarsRot(radians: Float) {
    currentParams["bars_rot"] = radians.toString()
  }

  fun resetBarsRot() {
    resetValue("bars_rot")
  }

  fun getBarsRot(): Float {
    currentParams["bars_rot"]?.let {
      return it.toFloat()
    }
    return 0F
  }

  fun setBarsSpX(spX: Float) {
    currentParams["bars_spacing_x"] = spX.toString()
  }

  fun resetBarsSpX() {
    resetValue("bars_spacing_x")
  }

  fun getBarsSpX(): Float {
    currentParams["bars_spacing_x"]?.let {
      return it.toFloat()
    }
    return .5F
  }

  fun setBarsSpY(spY: Float) {
    currentParams["bars_spacing_y"] = spY.toString()
  }

  fun resetBarsSpY() {
    resetValue("bars_spacing_y")
  }

  fun getBarsSpY(): Float {
    currentParams["bars_spacing_y"]?.let {
      return it.toFloat()
    }
    return .5F
  }

  /**
   * Fixed bounds for the bar counts; the NX and NY resets clamp to the upper end only when the
   * restored value falls outside them.
   */
  fun getBarsNxRange(): IntRange {
    return 4..128
  }

  fun getBarsNyRange(): IntRange {
    return 4..128
  }

  /**
   * The float is truncated, e.g. 32.9 becomes "32"; no range check is made here.
   */
  fun setBarsNX(n: Float) {
    currentParams["bars_num_x"] = n.toInt().toString()
  }

  /**
   * A default of 200 or 2 is replaced by 128, the top of the range. With no default, the key is
   * removed and the getter reports 128.
   */
  fun resetBarsNX() {
    resetValue("bars_num_x")
    if (getBarsNX().toInt() !in getBarsNxRange()) setBarsNX(getBarsNxRange().last.toFloat())
  }

  fun getBarsNX(): Float {
    currentParams["bars_num_x"]?.let {
      return it.toFloat()
    }
    return getBarsNxRange().last.toFloat()
  }

  fun setBarsNY(n: Float) {
    currentParams["bars_num_y"] = n.toInt().toString()
  }

  fun resetBarsNY() {
    resetValue("bars_num_y")
    if (getBarsNY().toInt() !in getBarsNyRange()) setBarsNY(getBarsNyRange().last.toFloat())
  }

  fun getBarsNY(): Float {
    currentParams["bars_num_y"]?.let {
      return it.toFloat()
    }
    return getBarsNyRange().last.toFloat()
  }

  /**
   * Negative values are ignored and leave the stored rounding as it is.
   */
  fun setBarsRounding(rounding: Int) {
    if (rounding < 0) return
    currentParams["bars_rounding"] = rounding.toString()
  }

  fun resetBarsRounding() {
    resetValue("bars_rounding")
  }

  /**
   * Read as a float and then truncated, so "2.0" counts as 2; unreadable or missing text gives 0.
   */
  fun getBarsRounding(): Int {
    currentParams["bars_rounding"]?.toFloatOrNull()?.let {
      return it.toInt()
    }
    return 0
  }

  fun setBarsSmooth(smooth: Float) {
    currentParams["bars_smooth"] = smooth.toString()
  }

  fun resetBarsSmooth() {
    resetValue("bars_smooth")
  }

  fun getBarsSmooth(): Float {
    currentParams["bars_smooth"]?.let {
      return it.toFloat()
    }
    return 128F
  }

  fun setBarsSens(value: Float) {
    currentParams["bars_sensitivity"] = value.toString()
  }

  fun resetBarsSens() {
    resetValue("bars_sensitivity")
  }

  fun getBarsSens(): Float {
    currentParams["bars_sensitivity"]?.let {
      return it.toFloat()
    }
    return .55F
  }

  fun setBassSens(value: Float) {
    currentParams["bars_bass_sensitivity"] = value.toString()
  }

  fun resetBassSens() {
    resetValue("bars_bass_sensitivity")
  }

  fun getBassSens(): Float {
    currentParams["bars_bass_sensitivity"]?.let {
      return it.toFloat()
    }
    return .55F
  }

  fun setBarsBass(value: Float) {
    currentParams["bars_bass_smooth"] = value.toString()
  }

  fun resetBarsBass() {
    resetValue("bars_bass_smooth")
  }

  fun getBarsBass(): Float {
    currentParams["bars_bass_smooth"]?.let {
      return it.toFloat()
    }
    return .55F
  }


  /**
   * The last positive peak height set through `setPeakHeight`, used by `enablePeak` when nothing
   * is stashed; it is never written to the file.
   */
  private var peakH = .005F

  /**
   * Seeds the peak keys, also as defaults, only if none exists. It then restores the height from
   * the stash left by `disablePeak`, removing the stash, or else from `peakH`. The stash is a
   * String and is written back as the same text.
   */
  fun enablePeak() {
    if (currentParams.keys.none { it.startsWith("bars_peak") }) addRawParams(
      "bars_peak_height=0.005\n" +
          "bars_peak_spacing=0.0\n" +
          "bars_peak_delay=0.01\n" +
          "bars_peak_accel=1.0\n" +
          "bars_peak_color_t=0xFFFFFFFF\n" +
          "bars_peak_color_b=0xFFFFFFFF", true
    )
    // the height stashed by disablePeak is kept in the comments map
    setProperty("bars_peak_height", comments.remove("bars_peak_height") ?: peakH)
  }

  fun disablePeak() {
    // The current height is stashed in `comments`. While peaks are disabled, `createText` writes
    // it after the value as a "//" comment, e.g. "bars_peak_height=0.0//0.005".
    // Only a visible height is stashed, so disabling twice keeps the height to restore.
    if (isPeakVisible()) comments["bars_peak_height"] = currentParams["bars_peak_height"]
    setPeakHeight(0F)
  }

  fun setPeakHeight(height: Float) {
    // The zero passed by `disablePeak` leaves `peakH` at the last visible height.
    if (height > 0F) peakH = height
    setProperty("bars_peak_height", height)
  }

  fun resetPeakHeight() {
    resetProperty("bars_peak_height")
  }

  /**
   * Unreadable text counts as 0, so such a peak reads as hidden.
   */
  fun getPeakHeight(): Float {
    return currentParams["bars_peak_height"]?.toFloatOrNull() ?: 0F
  }

  fun setPeakSpacing(spacing: Float) {
    setProperty("bars_peak_spacing", spacing)
  }

  fun resetPeakSpacing() {
    resetProperty("bars_peak_spacing")
  }

  fun getPeakSpacing(): Float {
    return currentParams["bars_peak_spacing"]?.toFloatOrNull() ?: 0F
  }

  fun setPeakDelay(delay: Float) {
    setProperty("bars_peak_delay", delay)
  }

  fun resetPeakDelay() {
    resetProperty("bars_peak_delay")
  }

  fun getPeakDelay(): Float {
    return currentParams["bars_peak_delay"]?.toFloatOrNull() ?: 0F
  }

  fun setPeakAcceleration(accel: Float) {
    setProperty("bars_peak_accel", accel)
  }

  fun resetPeakAcceleration() {
    resetProperty("bars_peak_accel")
  }

  fun getPeakAcceleration(): Float {
    return currentParams["bars_peak_accel"]?.toFloatOrNull() ?: 0F
  }

  fun setPeakColorTop(color: Int) {
    currentParams["bars_peak_color_t"] = colorToHexString(color)
  }

  fun resetPeakColorTop() {
    resetProperty("bars_peak_color_t")
  }

  /**
   * A missing key parses as opaque black, not 0.
   */
  fun getPeakColorTop(): Int {
    return hexStringToColor(currentParams["bars_peak_color_t"] ?: "0x000000")
  }

  fun setPeakColorBottom(color: Int) {
    currentParams["bars_peak_color_b"] = colorToHexString(color)
  }

  fun resetPeakColorBottom() {
    resetProperty("bars_peak_color_b")
  }

  fun getPeakColorBottom(): Int {
    return hexStringToColor(currentParams["bars_peak_color_b"] ?: "0x000000")
  }


  fun describeContents(): Int {
    return this.hashCode()
  }

  /**
   * A null default, from a key-only line, is treated as no default, and the key is removed.
   */
  private fun resetValue(param: String) {
    defaultParams[param]?.let {
      currentParams[param] = it
    } ?: currentParams.remove(param)
  }

  /**
   * The value goes through a string template, so 0.5f is stored as "0.5" and null as the text
   * "null", not as a key-only entry.
   */
  fun setProperty(key: String, value: Any?) {
    currentParams[key] = "$value"
  }

  /**
   * Sets only the default, so the current value changes only on a later reset.
   */
  fun addDefaultProperty(key: String, value: Any?) {
    defaultParams[key] = "$value"
  }

  fun resetProperty(key: String) {
    resetValue(key)
  }

  /**
   * Returns an ordered copy, so changing it does not change the editor.
   */
  fun getParams(): Map<String, String?> {
    return LinkedHashMap(currentParams)
  }

  /**
   * The same parameter lines `createText` writes, without the metadata or shader lines.
   */
  fun getRawParams(): String {
    val data = StringBuilder()
    currentParams.forEach {
      if (it.value != null) data.append(it.key, "=", it.value, comments[it.key]?.let { "//$it" } ?: "", "\n") else data.append(it.key, "\n")
    }
    return data.toString()
  }

  /**
   * Merges lines into the maps without clearing them: an existing key keeps its place and takes
   * the new value. Keys are not trimmed, and "//" stays part of the value; backtick and metadata
   * lines are skipped.
   */
  fun addRawParams(raw: String, addToDefaults: Boolean = false) {
    raw.split("\n").forEach { l ->
      try {
        val paramLine = l.split("=", limit = 2)

        if (paramLine.size == 1) {
          currentParams[paramLine[0]] = null
          if (addToDefaults) defaultParams[paramLine[0]] = null
          return@forEach
        }
        val paramValue = paramLine[1]

        if (paramValue.startsWith("`")) {
          return@forEach
        }
        if (!paramLine[0].startsWith("metadata")) {
          currentParams[paramLine[0]] = paramValue
          if (addToDefaults) defaultParams[paramLine[0]] = paramValue
        }

      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Each line's key is added after the ones before it, keeping the text's order; a repeated key
   * keeps its first place and takes the later value. Unlike `addRawParams`, this updates
   * `comments` and strips "//" from values.
   */
  fun setRawParams(raw: String, setAsDefault: Boolean = false) {
    // Current parameters are always replaced, but defaults only with setAsDefault, so otherwise
    // resets still return to the loaded values.
    currentParams.clear()
    if (setAsDefault) defaultParams.clear()
    raw.split("\n").forEach { line ->
      try {
        val paramLine = line.split("=", limit = 2)
        val paramKey = paramLine[0]

        if (paramLine.size == 1) {
          currentParams.put(paramKey, null)
          if (setAsDefault) defaultParams.put(paramKey, null)
          return@forEach
        }
        // The comment is stored before the shader check, so a backtick line also sets its key's
        // comment.
        comments[paramKey] = paramLine[1].split("//").getOrNull(1)
        val paramValue = paramLine[1].substringBefore("//")

        if (paramValue.startsWith("`")) {
          return@forEach
        }
        // Metadata lines are dropped here, and `metaData` keeps its old entries.
        if (!paramKey.startsWith("metadata")) {
          currentParams.put(paramKey, paramValue)
          if (setAsDefault) defaultParams.put(paramKey, paramValue)
        }

      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }


  /**
   * Joins the shader's map values one per line in map order, leaving out the keys that
   * `createText` writes.
   */
  private fun getShaderCode(shader: VisualizationShader): String {
    val data = StringBuilder()
    shader.map.forEach {
      data.append(it.value + "\n")
    }
    return data.toString()
  }

  fun getWarpCode(): String {
    return currentWarpShader?.let {
      getShaderCode(it)
    } ?: ""
  }

  /**
   * Only the current shader is replaced. `getWarpCode` reads the new one at once, but the file
   * changes only on the next write.
   */
  fun setWarpCode(code: String) {
    currentWarpShader = WarpShader(code)
  }

  fun getCompCode(): String {
    return currentCompShader?.let {
      getShaderCode(it)
    } ?: ""
  }

  fun setCompCode(code: String) {
    currentCompShader = CompShader(code)
  }


  /**
   * Declared inside the class, this extension takes precedence over the standard String.toInt for
   * calls here, so a value such as "6 " left by an untrimmed line still parses.
   */
  private fun String.toInt(): Int {
    return Integer.parseInt(this.trim())
  }
}
