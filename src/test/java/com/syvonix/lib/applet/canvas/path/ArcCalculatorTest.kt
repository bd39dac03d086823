package com.syvonix.lib.applet.canvas.path

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArcCalculatorTest {

    @Test
    fun roundsARightAngleCornerWithTheRadius() {
        val calculator = ArcCalculator()
        // From (0,0) to the corner (20,0), then down to (20,20), rounded with radius 10.
        calculator.calculate(0f, 0f, 20f, 0f, 20f, 20f, 10f)

        assertEquals(10f, calculator.getTangentA().x, 0.01f)
        assertEquals(0f, calculator.getTangentA().y, 0.01f)
        val bounds = calculator.getBounds()
        assertEquals(0f, bounds.left, 0.01f)
        assertEquals(0f, bounds.top, 0.01f)
        assertEquals(20f, bounds.right, 0.01f)
        assertEquals(20f, bounds.bottom, 0.01f)
        assertEquals(90f, Math.abs(calculator.getSweepAngle()), 0.01f)
    }

    @Test
    fun startsTheArcBelowTheCentreWhenTheCornerTurnsUp() {
        val calculator = ArcCalculator()
        // From (0,20) to the corner (20,20), then up to (20,0), rounded with radius 10.
        calculator.calculate(0f, 20f, 20f, 20f, 20f, 0f, 10f)

        // Tangent A (10,20) lies straight below the centre (10,10), at 90 degrees.
        assertEquals(90f, calculator.getStartAngle(), 0.01f)
        assertEquals(-90f, calculator.getSweepAngle(), 0.01f)
    }
}
