/*
 * Adds nothing to Member; it is a distinct type with identical fields and behaviour.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

public class Parent extends Member {
	
}
