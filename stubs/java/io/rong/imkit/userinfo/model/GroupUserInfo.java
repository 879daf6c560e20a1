/* Stand-in for the IM UI kit's group member model (not the real kit): only named in a callback here. */
package io.rong.imkit.userinfo.model;

public class GroupUserInfo {}
