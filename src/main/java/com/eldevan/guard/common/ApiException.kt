package com.eldevan.guard.common

import java.io.IOException

/** The server answered with a non-2xx HTTP status [code]. */
class ApiException(val code: Int, message: String) : IOException("HTTP $code: $message")
