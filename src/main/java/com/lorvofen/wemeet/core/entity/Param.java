/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.lorvofen.wemeet.core.entity;

public abstract class Param {
}
