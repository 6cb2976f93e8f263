/*
 * Defines an Error subclass whose only state is its message.
 */
package app.common

class ImplementationError(message: String) : Error(message)
