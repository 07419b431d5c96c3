/*
 * A Member subtype that adds nothing, so it behaves exactly as Member.
 */
package com.lorvofen.wemeet.core.entity.meet;

public class Parent extends Member {

}
