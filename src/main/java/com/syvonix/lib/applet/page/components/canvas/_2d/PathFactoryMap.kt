package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Maps each path command name to its draw-action factory. Every invoke builds a new map, so
 * callers should keep the result instead of calling it again.
 */
internal class PathFactoryMap(private val context: Canvas2DContext) : () -> Map<String, OnDrawActionFactory> {
    override fun invoke() = mapOf(
        "strokePath" to context.factory(::StrokePath),
        "fillPath" to context.factory(::FillPath),
        "clip" to context.factory(::Clip),
        "state" to context.factory(::State),
        "beginPath" to context.factory(::BeginPath),
        "closePath" to context.factory(::ClosePath),
        "moveTo" to context.factory(::MoveTo),
        "lineTo" to context.factory(::LineTo),
        "rect" to context.factory(::Rect),
        "arc" to context.factory(::Arc),
        "arcTo" to context.factory(::ArcTo),
        "bezierCurveTo" to context.factory(::BezierCurveTo),
        "quadraticCurveTo" to context.factory(::QuadraticCurveTo),
    )
}
