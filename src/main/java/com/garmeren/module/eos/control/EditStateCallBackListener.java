/*
 * Lets callers override only the callbacks they need, since each of the three overloaded callback
 * methods does nothing by default.
 */
package com.garmeren.module.eos.control;

public abstract class EditStateCallBackListener {

    public void callback(String text, int start, boolean aite){}

    public void callback(String idText, String showText, String type, int start, int end, double currentX, double currentY){}

    public void callback(String sequenceString,int action,int type,boolean callback,double currentX,double currentY,String key_string,String value_string){}


}
