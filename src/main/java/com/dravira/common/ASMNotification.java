/*
 * Declares an empty public class with no fields or methods.
 */
package com.dravira.common;

public class ASMNotification {
}
