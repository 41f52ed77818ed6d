/*
 * Easing curves map elapsed time, start value, change and duration to a value.
 */
package com.RalvaVex.elements;

public interface Easing
{
     public double easeIn(double time, double b, double c, double d);
     public double easeOut(double time, double b, double c, double d);
     public double easeInOut(double time, double b, double c, double d);
}
