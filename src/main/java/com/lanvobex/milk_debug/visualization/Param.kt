/*
 * Models one adjustable number with bounds that are fixed or read through lambdas. It can be
 * stepped, mapped to and from a 0..1 scale, and formatted. The value stays local until apply hands
 * it to onApply; refresh reloads it from getValue, and reset calls onReset before reloading.
 */
package com.lanvobex.milk_debug.visualization

import kotlin.math.round

open class Param(
    private val getMax: () -> Float, private val getMin: () -> Float,
    val step: Float,
    val formatStr: String = "%.2f",
    val isInteger: Boolean = false,
    value: Float,
    private val getValue: () -> Float,
    private val normalizeValue: (Float) -> Float = { (it - getMin()) / (getMax() - getMin()) },
    private val normalizedToValue: (Float) -> Float = {
        (it * (getMax() - getMin())) + getMin()
    },
    private val onApply: (Float) -> Unit,
    private val onReset: () -> Unit,
) {
    // Wraps the fixed bounds in lambdas; in this form both normalize mappings must be passed in.
    constructor(
        max: Float, min: Float,
        step: Float,
        formatStr: String = "%.2f",
        isInteger: Boolean = false,
        value: Float,
        getValue: () -> Float,
        normalizeValue: (Float) -> Float,
        normalizedToValue: (Float) -> Float,
        onApply: (Float) -> Unit,
        onReset: () -> Unit,
    ) : this(
        { max }, { min }, step, formatStr, isInteger, value, getValue,
        normalizeValue, normalizedToValue, onApply, onReset
    )

    val max: Float get() = getMax()
    val min: Float get() = getMin()

    private var current = value
    val value: Float get() = current

    fun setValue(x: Float) {
        // Clamps into [min, max]: with min 0 and max 10, an input of 12 gives 10. Integer params
        // then round, so 3.6 becomes 4.
        val v = Math.max(Math.min(x, getMax()), getMin())
        this.current = if (isInteger) round(v) else v
    }

    fun format(arg: Any?) = String.format(formatStr, arg)

    val stringValue get() = format(current)

    // The default mapping is linear: with min 0 and max 10, a value of 2.5 gives 0.25.
    // setNormalized applies the inverse mapping and then clamps.
    val normalized get() = normalizeValue(current)
    fun setNormalized(x: Float) {
        setValue(normalizedToValue(x))
    }

    fun plus() {
        // A step that would overshoot is clamped by setValue: 9.5 plus a step of 1 with max 10
        // gives 10.
        if (current < max) {
            setValue(current + step)
        }
    }

    fun minus() {
        if (current > min) {
            setValue(current - step)
        }
    }

    fun apply() = onApply(current)

    fun refresh() = setValue(getValue())

    fun reset() {
        onReset()
        refresh()
    }
}
