/*
 * Cubic easing from start b over change c in duration d: at t = d/2, easeIn gives b + c/8 and
 * easeOut b + 7c/8.
 */
package com.RalvaVex.elements;

public class Cubic implements Easing
{
      public double easeOut(double t,double b , double c, double d) {
              return c*((t=t/d-1)*t*t + 1) + b;
      }
      public double easeIn(double t,double b , double c, double d) {
              return c*(t/=d)*t*t + b;
      }
      public double easeInOut(double t,double b , double c, double d) {
              if ((t/=d/2) < 1) return c/2*t*t*t + b;
              return c/2*((t-=2)*t*t + 2) + b;
      }
      
      
}
