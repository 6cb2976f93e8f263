/*
 * Pairs a parameter name with the default ApiCall fills in when unset.
 */
package app.api

class Param(val name: String, val defaultValue: String)
