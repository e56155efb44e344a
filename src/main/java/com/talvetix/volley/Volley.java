/*
 * Declares an empty, deprecated class with no members.
 */
package com.talvetix.volley;

@Deprecated
public class Volley {
}
