/*
 * Empty abstract base type with no fields, methods or declared constructor.
 */
package app.fallback;

public abstract class AbstractSlotTwo {}
