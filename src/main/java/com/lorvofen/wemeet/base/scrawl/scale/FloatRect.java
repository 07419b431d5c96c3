/*
 * Holds the four float edges of a rectangle as plain mutable fields with getters and setters, with
 * no ordering or validation between them. toString prints the edges, then the width as right minus
 * left and the height as bottom minus top, e.g. [10.0,20.0,110.0,70.0] (100.0,50.0).
 */
package com.lorvofen.wemeet.base.scrawl.scale;

//方便记录 Rect 的数据结构,没有其含义,只是用以记录放缩中矩形位置参数的变化

public class FloatRect {
    private float left;
    private float top;
    private float right;
    private float bottom;

    @Override
    public String toString() {
        return "[" + left + "," + top + "," + right + "," + bottom + "] ("
                + (right - left) + "," + (bottom - top) + ")";
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

}
