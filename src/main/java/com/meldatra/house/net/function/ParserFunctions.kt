package com.meldatra.house.net.function

/**
 * Lets Kotlin callers write `compose(ParserFunction())` without a type argument; the result type is
 * fixed by the BusinessFunction that follows.
 */
fun ParserFunction(): ParserFunction<Any?> = ParserFunction<Any?>()
