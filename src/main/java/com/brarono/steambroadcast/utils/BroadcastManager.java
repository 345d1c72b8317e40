/*
 * Declares an empty class with no fields, constructors or methods beyond the implicit default.
 */
package com.brarono.steambroadcast.utils;

public class BroadcastManager {
}
