package spans

/** A span of text that is deleted whole or not at all. */
interface Span
