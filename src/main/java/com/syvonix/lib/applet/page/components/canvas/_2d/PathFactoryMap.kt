/*
 * Maps thirteen path and state command names to the OnDrawActionFactory that context.factory
 * builds from the matching constructor on the given Canvas2DContext. A command name not among
 * these keys is absent, so looking it up returns null.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class PathFactoryMap(private val context: Canvas2DContext) : () -> Map<String, OnDrawActionFactory> {
    /**
     * Evaluated anew on each invoke, so every call returns a fresh map with fresh factories.
     */
    override fun invoke() = mapOf(
        "strokePath" to context.factory(context::StrokePath),
        "fillPath" to context.factory(context::FillPath),
        "clip" to context.factory(context::Clip),
        "state" to context.factory(context::State),
        "beginPath" to context.factory(context::BeginPath),
        "closePath" to context.factory(context::ClosePath),
        "moveTo" to context.factory(context::MoveTo),
        "lineTo" to context.factory(context::LineTo),
        "rect" to context.factory(context::Rect),
        "arc" to context.factory(context::Arc),
        "arcTo" to context.factory(context::ArcTo),
        "bezierCurveTo" to context.factory(context::BezierCurveTo),
        "quadraticCurveTo" to context.factory(context::QuadraticCurveTo),
    )
}
