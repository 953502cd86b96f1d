package com.rennedex.tv.data

/**
 * code holds the HTTP status, or 0 when no response status applies.
 */
class ApiException(val code: Int, message: String) : Exception(message)
