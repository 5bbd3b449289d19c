package com.cynovik.plist.util;

/**
 * One node of a parsed property list. A scalar node's toString() is its text, as it stood in the
 * plist (true and false print "True" and "False").
 */
public abstract class PListObject {
}
