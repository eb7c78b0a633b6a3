package com.telrinex.internal

/**
 * A unit of work that can be executed.
 */
fun interface Executable {
    /**
     * Takes no input and returns nothing; its effect is whatever the implementation does.
     */
    fun execute()
}
