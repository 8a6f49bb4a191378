/*
 * Carries a request outcome: a success flag, an optional untyped payload and a status code that
 * stays -1 when no constructor sets it.
 */
package com.telrerix.eventsential.api

class NetworkResponse {
	var statusCode: Int = -1
	var success: Boolean

	var data: Any? = null

	constructor(success: Boolean){
		this.success = success
	}

	constructor(success: Boolean, statusCode: Int){
		this.success = success
		this.statusCode = statusCode
	}

	constructor(success: Boolean, statusCode: Int, data: Any?){
		this.success = success
		this.statusCode = statusCode
		this.data = data
	}
}
