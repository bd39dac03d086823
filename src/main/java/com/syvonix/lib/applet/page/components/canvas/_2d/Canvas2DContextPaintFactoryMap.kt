/*
 * Maps canvas 2D setter names (colors, line, font, shadow, text, alpha, compositing) to factories
 * that turn a call's data into a draw step. Each factory pulls its argument out of data, wraps it
 * in a CreateExtraAction builder, and attaches an onDraw callback that applies the value to the
 * paint when the step runs. Most factories read data before building; the font style, family,
 * weight and cap factories read it inside the builder lambda instead. The setLineDash and
 * setShadow entries also supply onRevert, which returns an empty dash or a default Shadow.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import android.graphics.PorterDuffXfermode
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * A getter, so every access builds a new map with new factory lambdas.
 */
internal val Canvas2DContext.paintFactoryMap
    get() = mapOf<String, OnDrawActionFactory>(
        "setStrokeStyle" to factory { method, data ->
            val colorValue = data.optColorValue()
            // Fill and stroke styles both end in the same setColor call, so neither keeps a color
            // of its own here.
            CreateExtraAction.builder { colorValue }
                .onDraw { canvas, paint, value -> paint.setColor(value) }
                .createStep(this)
        },
        "setFillStyle" to factory { method, data ->
            val colorValue = data.optColorValue()
            CreateExtraAction.builder { colorValue }
                .onDraw { canvas, paint, value -> paint.setColor(value) }
                .createStep(this)
        },
        "setLineWidth" to factory { method, data ->
            val lineWidth = data.optFloat(0)
            // The width is stored as given and converted with px only at draw time.
            CreateExtraAction.builder { lineWidth }
                .onDraw { canvas, paint, value -> paint.setStrokeWidth(value.px) }
                .createStep(this)
        },
        "setFont" to factory { method, data ->
            val sb = StringBuilder()
            // Joins the strings that forEachStrings yields with single spaces, e.g. "italic",
            // "12px", "serif" become "italic 12px serif".
            data.forEachStrings { _, value ->
                if (sb.isNotEmpty()) {
                    // The emptiness check keeps the joined font free of a leading space.
                    sb.append(' ')
                }
                sb.append(value)
            }
            val font = sb.toString()
            CreateExtraAction.builder { font }
                .onDraw { canvas, paint, value -> paint.setFont(value, xScale, yScale) }
                .createStep(this)
        },
        "setFontSize" to factory { method, data ->
            val fontSize = data.optFloat(0)
            // Only xScale is applied, e.g. size 12 with xScale 2 becomes 24 before pxAsInt.
            CreateExtraAction.builder { fontSize }
                .onDraw { canvas, paint, value ->
                    paint.setFontSize((value * xScale).pxAsInt)
                }.createStep(this)
        },
        "setFontStyle" to factory { method, data ->
            CreateExtraAction.builder { data.optString(0) }
                .onDraw { canvas, paint, value -> paint.setFontStyle(value) }
                .createStep(this)
        },
        "setFontFamily" to factory { method, data ->
            CreateExtraAction.builder { data.optString(0) }
                .onDraw { canvas, paint, value -> paint.setFontFamily(value) }
                .createStep(this)
        },
        "setFontWeight" to factory { method, data ->
            CreateExtraAction.builder { data.optString(0) }
                .onDraw { canvas, paint, value -> paint.setFontWeight(value) }
                .createStep(this)
        },
        "setLineCap" to factory { method, data ->
            CreateExtraAction.builder { data.optString(0) }
                .onDraw { canvas, paint, value ->
                    if (value in Canvas2DContext.LINE_CAPS) {
                        // Paint.Cap.valueOf throws on an unknown name, so the LINE_CAPS check
                        // filters first; "round" is uppercased to ROUND, and a name outside the
                        // set leaves the cap unchanged.
                        paint.setStrokeCap(Paint.Cap.valueOf(value.uppercase()))
                    }
                }.createStep(this)
        },
        "setLineDash" to factory { method, data ->
            val lineDash = data.optJSONArray(0)
            // One interval per array entry; an entry that is not a number becomes 0F, e.g. [5, 3]
            // gives {5F, 3F}.
            val intervals = FloatArray(lineDash.length()) {
                lineDash.optFloat(it, 0F)
            }
            CreateExtraAction.builder { LineDash(intervals) }
                .onDraw { canvas, paint, value -> paint.setLineDash(*value.intervals) }
                .onRevert {
                    // Reverting restores an empty interval list.
                    LineDash(FloatArray(0))
                }
                .createStep(this)
        },
        "setLineJoin" to factory { method, data ->
            val lineJoin = data.optString(0)
            CreateExtraAction.builder { lineJoin }
                .onDraw { canvas, paint, value ->
                    if (value in Canvas2DContext.LINE_JOINS) {
                        // Only names in LINE_JOINS get here; the else branch falls back to BEVEL.
                        paint.setStrokeJoin(
                            when (value.uppercase()) {
                                "BEVEL" -> Paint.Join.BEVEL
                                "ROUND" -> Paint.Join.ROUND
                                "MITER" -> Paint.Join.MITER
                                else -> Paint.Join.BEVEL
                            }
                        )
                    }
                }.createStep(this)
        },
        "setMiterLimit" to factory { method, data ->
            val miter = data.optFloat(0)
            // The miter limit goes through px, the same as the line width.
            CreateExtraAction.builder { miter }
                .onDraw { canvas, paint, value -> paint.setStrokeMiter(value.px) }
                .createStep(this)
        },
        "setShadow" to factory { method, data ->
            val shadowVO = data.optJSONObject(0)
            // A missing object gives a default Shadow(); absent fields default to offsets and blur
            // 0, color "#000000" and opacity 0.
            CreateExtraAction.builder {
                if (shadowVO == null) {
                    Shadow()
                } else {
                    with(shadowVO) {
                        Shadow(
                            optFloat("offsetX", 0F),
                            optFloat("offsetY", 0F),
                            optFloat("blur", 0F),
                            optString("color", "#000000"),
                            optDouble("opacity", 0.0).toFloat(),
                        )
                    }
                }
            }.onDraw { canvas, paint, value ->
                if (value.offsetX != 0F || value.offsetY != 0F || value.blur != 0F) {
                    // Any non-zero offset or blur sets a layer, e.g. offsetX 2 and blur 4 give
                    // radius 4.px, dx 2.px and dy 0.px.
                    paint.setShadowLayer(value.blur.px, value.offsetX.px, value.offsetY.px, value.color)
                } else {
                    // A zero radius removes any shadow layer set earlier.
                    paint.setShadowLayer(0F, 0F, 0F, value.color)
                }
            }.onRevert {
                // Reverting yields a default Shadow().
                Shadow()
            }.createStep(this)
        },
        "setTextAlign" to factory { method, data ->
            val align = data.optString(0)
            // The match is case-sensitive: only "center" and "right" are mapped, and every other
            // value, such as "start", gives LEFT.
            CreateExtraAction.builder { align }
                .onDraw { canvas, paint, value ->
                    paint.setTextAlign(
                        when (value) {
                            "center" -> TextUtils.Align.CENTER
                            "right" -> TextUtils.Align.RIGHT
                            else -> TextUtils.Align.LEFT
                        }
                    )
                }.createStep(this)
        },
        "setTextBaseline" to factory { method, data ->
            val baseline = data.optString(0)
            CreateExtraAction.builder { baseline }
                .onDraw { canvas, paint, value ->
                    if (value in BASELINES) {
                        // BASELINES guards TextUtils.Baseline.valueOf against names it would
                        // reject.
                        paint.setTextBaseline(TextUtils.Baseline.valueOf(value.uppercase()))
                    }
                }.createStep(this)
        },
        "setGlobalAlpha" to factory { method, data ->
            val alpha = data.optFloat(0)
            // Scales 0..1 to 0..255 and truncates, e.g. 0.5 gives 127; values outside 0..1 are not
            // clamped here.
            CreateExtraAction.builder { alpha }
                .onDraw { canvas, paint, value -> paint.setAlpha((value * 255).toInt()) }
                .createStep(this)
        },
        "setGlobalCompositeOperation" to factory { method, data ->
            val porterDuffMode = data.optString(0)
            CreateExtraAction.builder { porterDuffMode }
                .onDraw { canvas, paint, value ->
                    if (value in xfermodes) {
                        // Unknown operation names leave the earlier xfermode in place.
                        paint.setXfermode(PorterDuffXfermode(xfermodes.getValue(value)))
                    }
                }.createStep(this)
        },
        "setLineDashOffset" to factory { method, data ->
            val phase = data.optFloat(0)
            // Unlike line width, the dash offset is passed through without px conversion.
            CreateExtraAction.builder { phase }
                .onDraw { canvas, paint, value -> paint.setPathPhaseEffect(value) }
                .createStep(this)
        },
    )
