/*
 * Names the kinds of connection, with UNDEFINED for none chosen.
 */
package app.movies;

public enum ConnectionType
{
	UNDEFINED,
	DB,
	SERVER
}
