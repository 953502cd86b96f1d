package com.rennedex.tv.data

/**
 * ApiException shows its own message; other throwables show only their class name.
 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: "Ошибка"
    else -> "Ошибка: ${this::class.java.simpleName}"
}
