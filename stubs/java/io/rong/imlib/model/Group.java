/* Stand-in for the IM SDK's group model (not the real SDK): only named in a callback here. */
package io.rong.imlib.model;

public class Group {}
