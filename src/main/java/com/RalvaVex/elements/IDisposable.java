/*
 * Declares a single dispose method for implementers to provide.
 */
package com.RalvaVex.elements;

public interface IDisposable
{
    public void dispose();
}
