package engine

/** The engine a [Holder] keeps. */
interface Engine

class Holder(val engine: Engine)
