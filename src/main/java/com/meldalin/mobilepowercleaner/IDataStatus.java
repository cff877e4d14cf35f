/*
 * Declares one callback method that receives a status message as a string.
 */
package com.meldalin.mobilepowercleaner;

public interface IDataStatus
{
    void onStatusListner(String status);
}
